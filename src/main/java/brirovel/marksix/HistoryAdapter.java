package brirovel.marksix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter that shows a title and seven images for each HistoryEntry. It reuses row views
 * through ViewHolder.
 */
public class HistoryAdapter extends ArrayAdapter {

    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * context passed in.
     */
    LayoutInflater inflater = LayoutInflater.from(getContext());

    public HistoryAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // The null parent means the root layout params of histlist are not applied.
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
            // A recycled row carries the holder attached when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        HistoryEntry item = (HistoryEntry) getItem(position);

        // Every bind sets all eight views, so a recycled row shows none of its earlier entry.
        holder.titleView.setText(item.title);
        com.squareup.picasso.q_2.g().i(item.image1).f().d(holder.image1);
        com.squareup.picasso.q_2.g().i(item.image2).f().d(holder.image2);
        com.squareup.picasso.q_2.g().i(item.image3).f().d(holder.image3);
        com.squareup.picasso.q_2.g().i(item.image4).f().d(holder.image4);
        com.squareup.picasso.q_2.g().i(item.image5).f().d(holder.image5);
        com.squareup.picasso.q_2.g().i(item.image6).f().d(holder.image6);
        com.squareup.picasso.q_2.g().i(item.image7).f().d(holder.image7);
        return convertView;
    }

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
