/*
 * Builds the settings list and loads the user's avatar. onCreate resolves the context, sets the
 * avatar query suffix and opens the shared preferences, all of which onCreateView needs.
 * onCreateView fills three parallel lists through addItem, hands labels and items to RowAdapter,
 * and gives clicks to SettingsItemClickListener, which turns a clicked position into an action id.
 * If a hashed email is stored, AvatarLoader downloads the avatar on a worker thread and shows it
 * with rounded corners, or the launcher icon on failure.
 */
package settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldevel.lightofworkandroid.MainActivity;
import com.taldevel.lightofworkandroid.R;

import app.push.register.PushOptions;
import app.worktime.RowAdapter;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    /**
     * Either assigned by the creator or filled from getActivity() in onCreate; onCreateView reads
     * resources through it, and if it is null, preferences is never opened.
     */
    public Context context;
    public ListView listView;

    /**
     * labels, items and actionIds are parallel: index i in each describes the same row, and
     * SettingsItemClickListener reads actionIds by clicked position, so the three must stay the
     * same length and order.
     */
    public ArrayList<String> labels;
    public ArrayList<PushOptions> items;
    public ArrayList<Integer> actionIds;
    public SharedPreferences preferences;
    public ImageView avatarView;
    /**
     * Built in onCreateView and read by AvatarLoader on its worker thread.
     */
    public String avatarUrl;
    public String gravatarSuffix;
    public MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, viewGroup, false);

        if(getActivity()!=null){
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);

                supportActionBar.setTitle(R.string.settings_title);

                // Set the action bar background
                ColorDrawable newBackground = new ColorDrawable(getResources().getColor(R.color.colorBackgroundCabeceras));
                supportActionBar.setBackgroundDrawable(newBackground);
            }
            ((MainActivity)getActivity()).currentScreen = "SETTINGS";
        }

        avatarView = (ImageView) view.findViewById(R.id.data_img);

        // Get current user
        final TextView register = (TextView) view.findViewById(R.id.register);
        // Requires preferences to have been opened in onCreate with a non-null context.
        register.setText(String.format(getResources().getString(R.string.settings_registered_as),preferences.getString("TaldeVel_usr_login","")));

        // Gets a reference to the ListView layout element.
        listView = (ListView) view.findViewById(R.id.listview);

        labels = new ArrayList<>();
        items = new ArrayList<>();
        actionIds = new ArrayList<>();

        // Action ids match the switch in SettingsItemClickListener: 0 no action (headers), 1 close
        // session, 2 web, 3 panel, 4 card, 5 about, 6 rate app.
        addItem(getResources().getString(R.string.settings_close), false, R.drawable.ic_close_session_24dp, 1, "");
        addItem(getResources().getString(R.string.settings_web), true, 0, 0, "");
        addItem(String.format(getResources().getString(R.string.settings_toweb),getResources().getString(R.string.app_name)), false, R.drawable.ic_web_24dp, 2, String.format(context.getResources().getString(R.string.settings_toweb_exp),getResources().getString(R.string.app_name)));
        addItem(getResources().getString(R.string.settings_panel), false, R.drawable.ic_panel_24dp, 3, getResources().getString(R.string.settings_panel_exp));
        // The card row appears if the user flag is "S" (any case) with a non-empty user hash, or
        // the company flag is "S" with a non-empty company hash; for example, user flag "N" with
        // company flag "s" and a company hash "ab12" still shows it.
        if ((preferences.getString("TaldeVel_usuario_ver_tarjeta","").equalsIgnoreCase("S") && !preferences.getString("TaldeVel_usr_hash","").equalsIgnoreCase(""))
                || (preferences.getString("TaldeVel_usuario_empresa_ver_tarjeta","").equalsIgnoreCase("S") && !preferences.getString("TaldeVel_usuario_empresa_hash","").equalsIgnoreCase(""))){

            String user = getResources().getString(R.string.user);
            // When the user flag is not "S", the row can only exist because of the company
            // condition, so the label names the company.
            if(!preferences.getString("TaldeVel_usuario_ver_tarjeta","").equalsIgnoreCase("S")){
                user = getResources().getString(R.string.company);
            }
            // Capitalises only the first character of the formatted label and lowercases the rest,
            // so "see USER card" becomes "See user card".
            addItem(String.format(getResources().getString(R.string.settings_card),user).substring(0,1).toUpperCase()+String.format(getResources().getString(R.string.settings_card),user).substring(1).toLowerCase(), false, R.drawable.ic_tabbar_ficha, 4, String.format(getResources().getString(R.string.settings_card_exp),user));
        }

        addItem(getResources().getString(R.string.settings_others), true, 0, 0, "");
        addItem(String.format(context.getResources().getString(R.string.about_title),getResources().getString(R.string.app_name)), false, R.drawable.ic_about_24dp, 5, "");
        addItem(String.format(context.getResources().getString(R.string.settings_valorar_app)), false, R.drawable.ic_about_24dp, 6, "");

        // Only labels and items reach the adapter; actionIds stays in this fragment for the click
        // listener.
        final RowAdapter rowAdapter = new RowAdapter(this.context, android.R.layout.simple_list_item_1, labels, items);

        // Assigns the ListAdapter Object to the ListView.
        listView.setAdapter(rowAdapter);

        listView.setOnItemClickListener(new SettingsItemClickListener(this));

        // Avatar
        String email            = preferences.getString("TaldeVel_email_usuario_md5","");
        // An empty stored hash skips the download, so avatarView keeps whatever image the layout
        // gives it.
        if(!email.equalsIgnoreCase("")){
            // The URL is grav_url, then the hash, then the suffix with low_url_1, then the suffix
            // again with low_url_2, so gravatarSuffix appears twice.
            avatarUrl = context.getResources().getString(R.string.grav_url)+
                    email+
                    gravatarSuffix+ context.getResources().getString(R.string.low_url_1)+
                    gravatarSuffix+ context.getResources().getString(R.string.low_url_2);
            AvatarLoader avatarLoader = new AvatarLoader();
            // The thread pool executor lets this load run in parallel instead of waiting behind
            // other AsyncTasks on the default serial executor.
            avatarLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps context, preferences and gravatarSuffix across configuration
        // changes, so they need not be rebuilt on rotation.
        setRetainInstance(true);

        if(context==null){
            context = getActivity();
        }
        // Must be set before onCreateView builds avatarUrl.
        gravatarSuffix = "?r=g&s=100&d=";
        if(this.context!=null){
            this.preferences = this.context.getSharedPreferences("TaldeVel_shared_preferences", 0);
        }
    }

    @Override
    public void onDetach() {
        // Mark the lifecycle callback as handled
        super.onDetach();
    }

    /**
     * Every call appends exactly one entry to each of the three lists. A separator gets
     * PushOptions(true) and ignores icon and description. Otherwise a non-empty description picks
     * the three-argument form, and an empty one picks the icon-only form. For example,
     * addItem("Others", true, 0, 0, "") adds label "Others", a separator option and action 0.
     */
    public final void addItem(String text, boolean separator, int icon, int actionId, String description){

        this.labels.add(text);
        if(separator){
            this.items.add(new PushOptions(separator));
        }
        else{
            if(description.length()>0){
                this.items.add(new PushOptions(icon, description, true));
            }
            else{
                this.items.add(new PushOptions(icon));
            }
        }
        this.actionIds.add(actionId);
    }

    /**
     * An inner class, so it reads avatarUrl, context and avatarView from the enclosing fragment
     * instance.
     */
    @SuppressLint("StaticFieldLeak")
    public class AvatarLoader extends AsyncTask<String, Void, Bitmap>
    {
        @Override
        public Bitmap doInBackground(String... strings)
        {
            Bitmap bitmap = null;
            // try-with-resources closes the stream on every path; any exception, including a
            // malformed URL or a network failure, leaves bitmap null.
            try (InputStream istream = new URL(avatarUrl).openStream()) {
                // decode the stream
                bitmap = BitmapFactory.decodeStream(istream);
            } catch (Exception excepcion) {
                // Log.e is only given a message when one exists; the stack trace is printed either
                // way.
                if (excepcion.getMessage() != null) {
                    Log.e("Error", excepcion.getMessage());
                }
                excepcion.printStackTrace();
            }
            return bitmap;
        }
        @Override
        public void onPostExecute(Bitmap bitmap)
        {
            if(bitmap!=null){
                Resources res = context.getResources();
                RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(res, bitmap);
                // The radius is in bitmap pixels, so how round the image looks depends on the
                // downloaded bitmap's size.
                float corner_radius = 80;
                roundedImage.setCornerRadius(corner_radius);
                avatarView.setImageDrawable(roundedImage);
            }
            else{
                // A null bitmap comes from a failed download or undecodable data, and falls back
                // to the launcher icon.
                avatarView.setImageResource(R.drawable.ic_launcher);
            }
        }
    }
}
