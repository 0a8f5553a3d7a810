/*
 * Plain holder with public fields that the list code fills and reads directly; no field is checked
 * or given a default.
 */
package brirovel.marksix;

/**
 * One row of a past draw, as HistoryAdapter shows it: a title and the Picasso paths of the six
 * balls and the special ball (image7).
 */
public class HistoryEntry {
    public String title;
    public String image1;
    public String image2;
    public String image3;
    public String image4;
    public String image5;
    public String image6;
    public String image7;
}
