package settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.y_2;
import androidx.fragment.app.q_2;

import c4.u0_2;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.taldevel.lightofworkandroid.LoginActivity;
import com.taldevel.lightofworkandroid.R;

import app.review.f_2;

import task.j_2;

import java.util.Objects;
import java.util.concurrent.Executor;

import r0.g_2;

/**
 * Handles a tap on a settings row using the action id stored at the same position in the
 * fragment's actionIds.
 */
public class SettingsItemClickListener implements AdapterView.OnItemClickListener {

    public final SettingsFragment fragment;

    public SettingsItemClickListener(
            SettingsFragment fragment
    ) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        // actionIds runs parallel to the adapter rows, so position indexes it directly. Both are
        // filled together by addItem.
        int action = fragment.actionIds.get(position);
        String url = "";
        switch (action){
            case 0:
                // Separators
                break;
            // Sign-out removes only the user hash and today's tracking keys. Other stored values,
            // such as the login name and company hash, are kept.
            case 1:
                // Close session
                // Delete sharedpreferences
                SharedPreferences.Editor editor = fragment.preferences.edit();
                editor.remove("TaldeVel_usr_hash");
                editor.remove("TaldeVel_todayStartDate");
                editor.remove("TaldeVel_lastWorkDate");
                editor.remove("TaldeVel_todaySeconds");
                // apply() writes to disk asynchronously, but reads through the same preferences
                // already see the removals.
                editor.apply();
                // Go to login activity
                Intent intent = new Intent(fragment.k(), LoginActivity.class);
                fragment.p0(intent);
                break;
            case 2:
            case 3:
            case 4:
                // For action 4 the URL uses the user hash when the user card flag is "S" (any
                // case) and the hash is non-empty. Otherwise it uses the company hash if that is
                // non-empty, and otherwise the bare page ending in "?". Example: user hash "ab12"
                // gives the query iduser=ab12.
                if(action==2){
                    url = "https://timeclock.example";
                }
                else if(action==3){
                    url = "https://panel.timeclock.example";
                }
                else{
                // Card
                    url = "https://panel.timeclock.example/tarjetas.php?";
                    if (fragment.preferences.getString("TaldeVel_usuario_ver_tarjeta","").equalsIgnoreCase("S")
                            && !fragment.preferences.getString("TaldeVel_usr_hash","").equalsIgnoreCase("")){
                        url = "https://panel.timeclock.example/tarjetas.php?iduser="+ fragment.preferences.getString("TaldeVel_usr_hash","");
                    }
                    else{
                        if (!fragment.preferences.getString("TaldeVel_usuario_empresa_hash","").equalsIgnoreCase("")){
                            url = "https://panel.timeclock.example/tarjetas.php?idempresa="+fragment.preferences.getString("TaldeVel_usuario_empresa_hash","");
                        }
                    }
                }
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                fragment.p0(intent2);
                break;
            case 5:
                if(fragment.k()!=null){
                    // The about screen gets this fragment's context before it is shown, because
                    // AboutFragment reads context while building its view.
                    AboutFragment aboutFragment = new AboutFragment();
                    aboutFragment.context = fragment.context;
                    q_2 fragmentManager = fragment.k().o();
                    androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(fragmentManager);
                    fragmentTransaction.e(R.id.main_fragment, aboutFragment);
                    fragmentTransaction.c(null);
                    fragmentTransaction.g();
                }
                break;
            case 6:
                // Request an in-app review
                if (fragment.k() != null) {

                    g_2 activity = fragment.k();

                    // Enable the dialog wrapper activity
                    u0_2.l(activity.getPackageManager(),
                            new ComponentName(
                                    activity.getPackageName(),
                                    PlayCoreDialogWrapperActivity.class.getName()
                            ),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    );

                    // Context
                    Context context = activity.getApplicationContext();
                    // The application context is preferred; the activity is used only when it is
                    // null.
                    if (context == null) {
                        context = activity;
                    }

                    // Create the review manager
                    f_2 reviewManager = new f_2(context);
                    y_2 manager = new y_2(reviewManager);

                    f5.d_2 logger = f_2.c;
                    logger.i(4, "requestInAppReview (%s)", new Object[]{reviewManager.b});
                    final j_2 task;
                    // If reviewManager.a is null, the failure is logged and a task holding h4.d_2
                    // is built instead. Both branches therefore register ReviewLaunchListener on a
                    // task.
                    if (reviewManager.a == null) {
                        logger.i(6, "Play Store app is either not installed or not the official version", new Object[0]);
                        h4.d_2 reviewException = new h4.d_2();
                        task = new j_2<>();
                        task.b(reviewException);
                    } else {
                        f5.d_2 dispatcher = new f5.d_2(13);
                        reviewManager.a.a(new c4.f_2(reviewManager, dispatcher, dispatcher));
                        task = (j_2) dispatcher.k;
                    }

                    ReviewLaunchListener listener = new ReviewLaunchListener(fragment, manager, activity);
                    // Throws NullPointerException here if dispatcher.k held no task, before any
                    // listener is registered.
                    Objects.requireNonNull(task);

                    // Register the listener and run it
                    Executor executor = j4.d_2.a;
                    task.b.a(new j4.e_2<>(executor, listener));
                    task.c();
                }
                break;
        }
    }
}
