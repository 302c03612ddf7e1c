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

import androidx.fragment.app.k_2;

import com.taldevel.lightofworkandroid.MainActivity;
import com.taldevel.lightofworkandroid.R;

import h.h_2;
import h.u_2;

/**
 * Screen showing the app name with its installed version and two tappable links.
 */
public class AboutFragment extends k_2 {

    public Context context;

    @Override
    public void J(Context context) {
        super.J(context);
    }

    @Override
    public View M(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about, viewGroup, false);

        // Action-bar setup and the MainActivity screen marker run only while k() is non-null.
        if(k()!=null){
            h.a_2 supportActionBar = ((h_2) k()).s();
            if (supportActionBar != null) {
                supportActionBar.c(true);

                String title = String.format(
                        context.getResources().getString(R.string.about_title),
                        A().getString(R.string.app_name)
                );
                // The cast requires the bar returned by s() to be a u_2; any other type throws
                // ClassCastException here.
                u_2 decorActionBar = (u_2) supportActionBar;
                decorActionBar.e.setTitle(title);

                // Set the action bar background
                ColorDrawable newBackground = new ColorDrawable(A().getColor(R.color.colorBackgroundCabeceras));
                decorActionBar.d.setPrimaryBackground(newBackground);
            }
            ((MainActivity)k()).currentScreen = "ABOUT";
        }

        // Falls back to k() when no context was assigned before the view was built.
        // SettingsItemClickListener assigns one before showing this screen.
        if(context==null){
            context = k();
        }

        // Get version of app
        TextView version = (TextView) view.findViewById(R.id.version);
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // "0" is shown when the package lookup fails, giving "<app name> v 0".
        String strVersionName = "0";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            strVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // For version name 1.2 this reads "<app name> v 1.2".
        version.setText(A().getString(R.string.app_name)+" v "+strVersionName );

        final TextView urlText1 = (TextView) view.findViewById(R.id.url_text_1);
        urlText1.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        urlText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(A().getString(R.string.low_url_0)));
                p0(intent);
            }
        });
        final TextView urlText2 = (TextView) view.findViewById(R.id.url_text_2);
        urlText2.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        urlText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second link is low_url_0 with low_url_3 appended as-is, with no separator
                // inserted.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(A().getString(R.string.low_url_0)+A().getString(R.string.low_url_3)));
                p0(intent);
            }
        });

        return view;
    }

    @Override
    public void K(Bundle savedInstanceState) {
        super.K(savedInstanceState);

        o0(true);
    }

    @Override
    public void P() {
        // Mark the lifecycle callback as handled
        N = true;
    }

}
