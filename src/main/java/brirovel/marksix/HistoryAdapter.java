/*
 * Fills list rows with a history entry's title and seven images that Picasso loads from the
 * entry's image fields. A view-holder pattern is used: a freshly inflated row caches its eight
 * child views in its tag, and a recycled row reuses them instead of looking them up again. Every
 * item must be a HistoryEntry.
 */
package brirovel.marksix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter {

    /**
     * Field initializers run after the superclass constructor, so getContext already returns the
     * context passed to the constructor.
     */
    LayoutInflater inflater = LayoutInflater.from(getContext());

    public HistoryAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflating with a null parent means the root layout parameters of the row layout are
            // not applied against the list.
            convertView = inflater.inflate(R.layout.histlist, null);
            if (convertView == null) {
                return null;
            }
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.ItemTitle);
            holder.image1 = (ImageView) convertView.findViewById(R.id.Item1);
            holder.image2 = (ImageView) convertView.findViewById(R.id.Item2);
            holder.image3 = (ImageView) convertView.findViewById(R.id.Item3);
            holder.image4 = (ImageView) convertView.findViewById(R.id.Item4);
            holder.image5 = (ImageView) convertView.findViewById(R.id.Item5);
            holder.image6 = (ImageView) convertView.findViewById(R.id.Item6);
            holder.image7 = (ImageView) convertView.findViewById(R.id.Item7);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        HistoryEntry item = (HistoryEntry) getItem(position);

        holder.titleView.setText(item.title);
        // fit() resizes each image to its ImageView's measured bounds. Because recycled rows reuse
        // the same ImageViews, each new load replaces what an earlier position had shown.
        Picasso.get().load(item.image1).fit().into(holder.image1);
        Picasso.get().load(item.image2).fit().into(holder.image2);
        Picasso.get().load(item.image3).fit().into(holder.image3);
        Picasso.get().load(item.image4).fit().into(holder.image4);
        Picasso.get().load(item.image5).fit().into(holder.image5);
        Picasso.get().load(item.image6).fit().into(holder.image6);
        Picasso.get().load(item.image7).fit().into(holder.image7);
        return convertView;
    }

    /**
     * Caches the title and seven image views of one row so that getView skips findViewById on
     * recycled rows.
     */
    static class ViewHolder {
        private TextView titleView;
        private ImageView image1;
        private ImageView image2;
        private ImageView image3;
        private ImageView image4;
        private ImageView image5;
        private ImageView image6;
        private ImageView image7;
    }

}
