/*
 * Builds the About screen, which shows the app name and the installed version name and two
 * underlined links that open in the browser. onCreateView sets the action bar's up arrow,
 * formatted title and header colour, and sets MainActivity.currentScreen to "ABOUT". The public
 * context field may be filled by whoever creates the fragment; otherwise it falls back to the host
 * activity, and it is used only for the package lookup.
 */
package settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldevel.lightofworkandroid.MainActivity;
import com.taldevel.lightofworkandroid.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AboutFragment extends Fragment {

    /**
     * Set by SettingsItemClickListener before the fragment is shown; if still null when the view
     * is built, it is replaced by getActivity().
     */
    public Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about, viewGroup, false);

        // Action-bar setup and the MainActivity screen marker run only while getActivity() is non-null.
        if(getActivity()!=null){
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);

                // about_title is used as a format pattern whose argument is app_name, so the title
                // is built from the app name rather than fixed text.
                String title = String.format(
                        getResources().getString(R.string.about_title),
                        getResources().getString(R.string.app_name)
                );
                supportActionBar.setTitle(title);

                // Set the action bar background
                ColorDrawable newBackground = new ColorDrawable(getResources().getColor(R.color.colorBackgroundCabeceras));
                supportActionBar.setBackgroundDrawable(newBackground);
            }
            ((MainActivity)getActivity()).currentScreen = "ABOUT";
        }

        // Falls back to getActivity() when no context was assigned before the view was built.
        // SettingsItemClickListener assigns one before showing this screen.
        if(context==null){
            context = getActivity();
        }

        // Get version of app
        TextView version = (TextView) view.findViewById(R.id.version);
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Keeps "0" as the shown version when the package lookup throws NameNotFoundException.
        String strVersionName = "0";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            strVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // With app_name "App" and versionName "1.4", the text reads "App v 1.4".
        version.setText(getResources().getString(R.string.app_name)+" v "+strVersionName );

        final TextView urlText1 = (TextView) view.findViewById(R.id.url_text_1);
        // setPaintFlags replaces every paint flag with UNDERLINE_TEXT_FLAG alone, rather than
        // adding it to the existing ones.
        urlText1.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        urlText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.low_url_0)));
                startActivity(intent);
            }
        });
        final TextView urlText2 = (TextView) view.findViewById(R.id.url_text_2);
        urlText2.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        urlText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second link is low_url_0 with low_url_3 appended, so both links share the
                // base that the first one opens.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.low_url_0)+getResources().getString(R.string.low_url_3)));
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retains this fragment instance across configuration changes, so the context field
        // assigned by the opener survives a rotation.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        // Mark the lifecycle callback as handled
        super.onDetach();
    }

}
