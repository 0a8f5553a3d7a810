/*
 * Holds one news item as string fields, and getDate returns the date text before its first 'T'.
 */
package brirovel.marksix;

public class M6News {
    public String desc = "";
    public String date = "";
    public String title = "";
    public String link = "";
    public String image = "http://app-server.example/";
    
    /**
     * date must contain a 'T'; otherwise indexOf gives -1 and substring throws.
     */
    public String getDate() {
        return date.substring(0, date.indexOf("T"));
    }      
}
