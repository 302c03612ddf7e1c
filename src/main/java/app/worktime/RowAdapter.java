/*
 * Builds each list row by pairing the label at a position with the PushOptions at the same
 * position. The options pick one of three layouts: a title row, a row with a description and
 * arrow, or a plain row. The label is then written into a text view that all three layouts share,
 * and an optional tinted icon is applied. The labels list also backs the ArrayAdapter, so its size
 * sets the row count.
 */
package app.worktime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.push.register.PushOptions;
import com.taldevel.lightofworkandroid.R;

import java.util.ArrayList;

public class RowAdapter  extends ArrayAdapter<String> {

    public Context       context;
    public ArrayList<String> labels;
    public ArrayList<PushOptions> rows;

    public RowAdapter(Context applicationContext, int resource, ArrayList<String> val,  ArrayList<PushOptions> row) {
        super(applicationContext, resource, val);
        this.context = applicationContext;
        this.labels = val;
        this.rows = row;

    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call and convertView is never reused; if no inflater
        // is available, this empty View is returned.
        View rowview = new View(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        if (inflater != null) {
            // rows may be null or shorter than labels; any position without an entry is drawn from
            // this default PushOptions.
            PushOptions row = new PushOptions();
            if (rows != null && rows.size() > position) {
                row = rows.get(position);
            }
            // separator takes precedence: such rows get the title layout and never show description or
            // the arrow, even when those are set.
            if (row.separator) {
                rowview = inflater.inflate(R.layout.default_listview_cell_title, null, false);

            }
            else if (row.showArrow || (row.description != null && !row.description.equalsIgnoreCase(""))) {
                rowview = inflater.inflate(R.layout.defaul_listview_cell_exp, null, false);
                if (row.description != null && !row.description.equalsIgnoreCase("")) {
                    TextView info = rowview.findViewById(R.id.exp_text);
                    info.setText(row.description);
                }
                if (row.showArrow) {
                    ImageView arr = rowview.findViewById(R.id.arrow_img);
                    arr.setImageResource(R.drawable.ic_arrow_forward_black_16dp);
                }
            }
            else {
                rowview = inflater.inflate(R.layout.default_listview_cell, null, false);
            }
            // Each of the three layouts needs a settings_row_text view, and labels must hold an
            // entry for position, or get throws IndexOutOfBoundsException.
            TextView title = rowview.findViewById(R.id.settings_row_text);
            title.setText(labels.get(position));
            if (row.separator) {
                // Context.getColor exists from API 23 (M); older releases read the colour through
                // Resources instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    title.setTextColor(context.getColor(R.color.colorPrimary));
                }
                else {
                    title.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }

            }
            // icon is used as a drawable resource id, and a value of 0 or less leaves the
            // image as laid out. iconColor must be a colour string that Color.parseColor
            // accepts, or it throws IllegalArgumentException.
            if (row.icon > 0) {
                ImageView img = rowview.findViewById(R.id.setings_img);
                img.setImageResource(row.icon);
                if (row.iconColor != null && !row.iconColor.equalsIgnoreCase("")) {
                    img.setColorFilter(Color.parseColor(row.iconColor));
                }


            }
        }
        return rowview;
    }
}
