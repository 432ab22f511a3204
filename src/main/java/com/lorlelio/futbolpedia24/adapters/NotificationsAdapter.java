/*
 * Builds one list row per Notification item. A row is inflated from view_notification_row only
 * when no recycled view is passed in, and its child views are cached in a ViewHolder kept as the
 * row's tag. Each call then rebinds every part of the row: the description, a relative date or a
 * blank, an unread marker that is shown or removed, and the sender's thumbnail drawn as a circle
 * with profile_pic as the placeholder.
 */
package com.lorlelio.futbolpedia24.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlelio.futbolpedia24.R;
import com.lorlelio.futbolpedia24.data.Notification;
import com.lorlelio.futbolpedia24.utils.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

public class NotificationsAdapter extends ArrayAdapter<Notification> {
    /**
     * Caches the four child views found once per inflated row, so rebinding a recycled row skips
     * the findViewById lookups.
     */
    private class ViewHolder {
        TextView textView;
        TextView dateView;
        ImageView pictureView;
        View unreadView;
    }

    public NotificationsAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater layout_inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layout_inflater.inflate(R.layout.view_notification_row, parent, false);

            holder = new ViewHolder();
            holder.pictureView = (ImageView)convertView.findViewById(R.id.pictureView);
            holder.textView = (TextView)convertView.findViewById(R.id.textView);
            holder.dateView = (TextView)convertView.findViewById(R.id.dateView);
            holder.unreadView = convertView.findViewById(R.id.unreadView);
            // The tag is how a recycled convertView hands its holder back in the else branch
            // below.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        Notification notification = getItem(position);
        holder.textView.setText(notification.getDescription());

        Date created_on = notification.getCreatedOn();
        // Both branches set the date text, so a recycled row never keeps an earlier notification's
        // date.
        if (created_on != null) {
            // The false argument asks for the span without a preposition, for example "5 minutes
            // ago".
            String relative_date = DateUtils.getRelativeTimeSpanString(this.getContext(), created_on.getTime(), false).toString();
            holder.dateView.setText(relative_date);
        } else {
            holder.dateView.setText("");
        }

        if (notification.isUnread()) {
            holder.unreadView.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the marker's space from the layout, where INVISIBLE would only
            // hide it.
            holder.unreadView.setVisibility(View.GONE);
        }

        // Clearing the picture first keeps a recycled row from showing the previous sender's
        // picture until the new load finishes.
        holder.pictureView.setImageDrawable(null);
        ImageLoader.getInstance().displayImage(notification.getFrom().getThumbnail(), holder.pictureView, ImageLoaderUtils.newCircleImageOptionsBuilder(R.drawable.profile_pic).build());
        return convertView;
    }
}
