/*
 * Performs the action for a tapped settings row, looked up from the fragment's actionIds by
 * position. Closing the session removes the session keys and opens LoginActivity. Web, panel and
 * card rows open URLs in the browser; the card URL carries the user hash or the company hash. The
 * About row pushes AboutFragment onto the back stack. The rate row enables
 * PlayCoreDialogWrapperActivity, builds a ReviewManager, gets a review-info task (a failed one
 * when no connection exists) and attaches ReviewLaunchListener to it.
 */
package settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.taldevel.lightofworkandroid.LoginActivity;
import com.taldevel.lightofworkandroid.R;

import app.review.ReviewException;
import app.review.ReviewFlowTask;
import app.review.ReviewManager;

import dispatch.Dispatcher;

import task.CompletionDispatcher;
import task.Task;
import task.TaskExecutors;

import java.util.Objects;
import java.util.concurrent.Executor;

public class SettingsItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Supplies actionIds, preferences, context and the host activity; its lists must already be
     * filled by onCreateView.
     */
    public final SettingsFragment fragment;

    public SettingsItemClickListener(
            SettingsFragment fragment
    ) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        // Position maps straight to an index in actionIds; for example, position 0 is the first
        // row added, action 1, close session.
        int action = fragment.actionIds.get(position);
        String url = "";
        switch (action){
            case 0:
                // Separators
                break;
            case 1:
                // Close session
                // Delete sharedpreferences
                SharedPreferences.Editor editor = fragment.preferences.edit();
                // Only these four keys are removed; entries such as the login name and the card
                // flags stay in preferences.
                editor.remove("TaldeVel_usr_hash");
                editor.remove("TaldeVel_todayStartDate");
                editor.remove("TaldeVel_lastWorkDate");
                editor.remove("TaldeVel_todaySeconds");
                editor.apply();
                // Go to login activity
                Intent intent = new Intent(fragment.getActivity(), LoginActivity.class);
                // The login screen is started from the fragment, and nothing here finishes the
                // current activity.
                fragment.startActivity(intent);
                break;
            case 2:
            case 3:
            case 4:
                // Cases 2 to 4 share one browser intent, with only the URL chosen per action.
                if(action==2){
                    url = "https://timeclock.example";
                }
                else if(action==3){
                    url = "https://panel.timeclock.example";
                }
                else{
                // Card
                    url = "https://panel.timeclock.example/tarjetas.php?";
                    // Unlike the row check in SettingsFragment, the company branch tests only the
                    // company hash, not the company flag. If neither hash applies, the URL keeps
                    // its bare "?" query.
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
                fragment.startActivity(intent2);
                break;
            case 5:
                if(fragment.getActivity()!=null){
                    AboutFragment aboutFragment = new AboutFragment();
                    // Handing over the context means AboutFragment uses it instead of falling back
                    // to getActivity().
                    aboutFragment.context = fragment.context;
                    FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_fragment, aboutFragment);
                    // The back stack entry makes Back return to the settings list.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                break;
            case 6:
                // Request an in-app review
                if (fragment.getActivity() != null) {

                    FragmentActivity activity = fragment.getActivity();

                    // Enable the dialog wrapper activity
                    activity.getPackageManager().setComponentEnabledSetting(
                            new ComponentName(
                                    activity.getPackageName(),
                                    PlayCoreDialogWrapperActivity.class.getName()
                            ),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP
                    );

                    // Context
                    Context context = activity.getApplicationContext();
                    if (context == null) {
                        // Falls back to the activity itself as the context when the application
                        // context is null.
                        context = activity;
                    }

                    // Create the review manager
                    ReviewManager reviewManager = new ReviewManager(context);
                    // A main-looper Handler is built here and passed through ReviewLaunchListener
                    // to the ReviewResultReceiver.
                    Handler handler = new Handler(Looper.getMainLooper());

                    Dispatcher logger = ReviewManager.LOG;
                    logger.log(Log.INFO, "requestInAppReview (%s)", reviewManager.packageName);
                    final Task task;
                    // If reviewManager.connection is null, the failure is logged and a task holding
                    // a ReviewException is built instead. Both branches therefore register
                    // ReviewLaunchListener on a task.
                    if (reviewManager.connection == null) {
                        logger.log(Log.ERROR, "Play Store app is either not installed or not the official version");
                        ReviewException reviewException = new ReviewException();
                        task = new Task<>();
                        task.setException(reviewException);
                    } else {
                        Dispatcher dispatcher = new Dispatcher();
                        // ReviewFlowTask is run on the connection with the dispatcher, and the
                        // task to listen on is read back from that same dispatcher.
                        reviewManager.connection.run(new ReviewFlowTask(reviewManager, dispatcher));
                        task = dispatcher.task;
                    }

                    // With the failed task from the null-connection branch, the listener's
                    // isSuccessful check fails and no review UI is launched.
                    ReviewLaunchListener listener = new ReviewLaunchListener(fragment, reviewManager, handler, activity);
                    // Throws NullPointerException here if dispatcher.task held no task, before any
                    // listener is registered.
                    Objects.requireNonNull(task);

                    // Register the listener and run it
                    Executor executor = TaskExecutors.DIRECT_EXECUTOR;
                    // As in ReviewLaunchListener, the listener is queued before the flush, using
                    // the direct executor.
                    task.listenerQueue.addListener(new CompletionDispatcher<>(executor, listener));
                    task.flushListeners();
                }
                break;
        }
    }
}
