/*
 * Builds an Android edit screen for one entry of a work day and checks the edited times on the
 * device before sending them through a ServerClient. onCreateView inflates the layout and sets up
 * a client whose response callbacks all end in showMessage. It also loads stop types from shared
 * preferences into a spinner and attaches time pickers and delete and save handlers, which branch
 * on stopData.code and isAdding. Pickers, spinner and date picker write into stopData, and the
 * save handler compares it with originalStopData to skip unchanged entries. Times are padded to
 * HH:mm:ss by formatTime and normalizeTime, joined with stopData.detail, and turned into epoch
 * seconds by toEpochSeconds for both the checks and the request parameters.
 */
package app.stop;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.taldevel.lightofworkandroid.MainActivity;
import com.taldevel.lightofworkandroid.R;

import app.push.register.PushPayload;
import app.worktime.ServerClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit screen for one entry of a day, chosen by stopData.code: 1 edits the day's start time, 2 its
 * end time, 3 a stop with start, end and type, and 0 only shows an error header. The caller must
 * set context, stopData and originalStopData before onCreateView builds the view.
 */
public class StopEditFragment extends Fragment {


    /**
     * Stays null until onCreateView runs, which is why onDetach and onPause test it before cancelling.
     */
    public ServerClient  apiClient   = null;
    /**
     * Used for resources, preferences, dialogs and the client's context. onAttach does not assign
     * it, so it must hold a value before onCreateView calls getSharedPreferences on it.
     */
    public Context       context;
    /**
     * Working copy of the entry. The time pickers write label and subject, the spinner writes
     * sequence and the date picker writes detail, and every request reads its values from here.
     */
    public PushPayload   stopData;
    /**
     * Set only by the constructor. When true, save for code 3 sends an add request without the
     * author and summary bounds, delete stays hidden, and the day and type rows start collapsed
     * behind their select rows.
     */
    public boolean       isAdding;
    /**
     * Snapshot read only by the save handler: when the edited fields equal it, ignoring case,
     * tle_msg is shown and no request is sent.
     */
    public PushPayload   originalStopData;
    /**
     * Opened in onCreateView; read there for the stop types and again at each click for the user
     * hash, so a hash stored later is still picked up.
     */
    public SharedPreferences prefs;
    public TextView          dayText;
    public TextView          typeText;
    public TextView          initHourText;
    public TextView          endHourText;
    /**
     * Shows stopNames; a position chosen in it is used as an index into stopIds.
     */
    public Spinner           stopSpinner;
    /**
     * Placeholder shown instead of dayText while adding, until the day row is tapped.
     */
    public TextView          daySelect;
    /**
     * Shows the normalized start time, and opens a time picker on tap.
     */
    public TextView          initPicker;
    public TextView          endPicker;
    /**
     * Shown only for an existing entry whose code is neither 1 nor 2.
     */
    public Button            deleteButton;
    public Button            saveButton;
    public LinearLayout      linearInit;
    public LinearLayout      linearEnd;
    public LinearLayout      linearType;
    /**
     * Visible only while adding; tapping it hides itself and shows linearType.
     */
    public LinearLayout      linearSelectType;

    /**
     * Filled in the same loop iteration as stopIds, so the same index names the same type in both
     * lists; both stay null when no type list is stored.
     */
    public ArrayList<String> stopNames;
    public ArrayList<String> stopIds;
    /**
     * Bound only when code is 3; updateTypeIcon writes the icon for the current sequence into it.
     */
    public ImageView         typeImage;
    /**
     * Created only when adding, opening on the current date, and shown from the day row.
     */
    public DatePickerDialog  datePicker;

    /**
     * Log tag made of a fixed prefix and the simple class name, which gives "LOW -
     * StopEditFragment".
     */
    public final String tag = "LOW - " +
                              StopEditFragment.class.getSimpleName();

    /**
     * Only records the mode; context, stopData and originalStopData are still unset after
     * construction and must be assigned by the caller.
     */
    public StopEditFragment( boolean adding ) {
        isAdding = adding;
    }


    /**
     * Only forwards to the superclass; the context argument is not copied into the context field.
     */
    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, with all its public fields, across re-creation of the
        // activity, so the values set by the caller are still there when the view is rebuilt.
        setRetainInstance(true);
    }

    /**
     * Builds the view in a fixed order: title bar, client, view lookups, stop type list and
     * spinner, then the handlers that read stopData, and last the visibility of each row. Views
     * must be found before updateTypeIcon and selectCurrentStop run, since both write into them.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_time_edit,
                                         container,
                                         false);

        // When getActivity() returns null, the title bar setup and the currentScreen marker are both
        // skipped.
        if( getActivity() != null ) {
            // The host must be an AppCompatActivity here and a MainActivity below; any other host
            // type makes the casts throw ClassCastException.
            ActionBar ab = (( AppCompatActivity ) getActivity()).getSupportActionBar();

            if( ab != null ) {
                // Shows the up arrow in the title bar, next to the screen title and header color
                // set just below.
                ab.setDisplayHomeAsUpEnabled(true);
                String label = getResources().getString(R.string.tle_title);

                ab.setTitle(label);
                ColorDrawable cd =
                        new ColorDrawable(getResources().getColor(R.color.colorBackgroundCabeceras));
                ab.setBackgroundDrawable(cd);
            }

            (( MainActivity ) getActivity()).currentScreen = "TIME_EDIT";
        }

        // A new client is made each time the view is built. Its context and listener are set
        // before any handler exists that could send a request.
        apiClient = new ServerClient();
        apiClient.context = context;
        // All five callbacks show a dialog with closeOnOk true, so pressing OK after any server
        // reply, error included, leaves this screen for the timeline.
        apiClient.listener = new ServerClient.ResponseHandler() {
            @Override
            public void onRequestError( String err ) {
                // The raw error text only goes to the log; the user sees the generic
                // tle_error_return message.
                Log.i(tag, err);
                showMessage(getResources().getString(R.string.tle_error_return),
                            true);
            }

            @Override
            public void onAddStop( JSONObject res ) {
                showMessage(getResources().getString(R.string.tle_stop_add_ok),
                            true);
            }

            @Override
            public void onEditDay( JSONObject res ) {
                // Any code other than 1 is reported with the end time message, so only code 1 gets
                // the start time text.
                if( stopData.code == 1 ) {
                    showMessage(getResources().getString(R.string.tle_init_time_ok),
                                true);
                } else {
                    showMessage(getResources().getString(R.string.tle_end_time_ok),
                                true);
                }

            }

            @Override
            public void onEditStop( JSONObject res ) {
                showMessage(getResources().getString(R.string.tle_stop_edit_ok),
                            true);
            }

            @Override
            public void onDeleteStop( JSONObject res ) {
                showMessage(getResources().getString(R.string.tle_stop_delete_ok),
                            true);
            }
        };

        // Views kept in fields are used later by the handlers and helpers; linearDay is local
        // because only the add branch uses it.
        dayText = ( TextView ) rootView.findViewById(R.id.dia);
        typeText = ( TextView ) rootView.findViewById(R.id.tipo);
        linearInit = ( LinearLayout ) rootView.findViewById(R.id.linear_init);
        linearEnd = ( LinearLayout ) rootView.findViewById(R.id.linear_end);
        linearType = ( LinearLayout ) rootView.findViewById(R.id.linear_type);
        linearSelectType = ( LinearLayout ) rootView.findViewById(R.id.linear_select_type);
        LinearLayout linearDay = ( LinearLayout ) rootView.findViewById(R.id.linear_day);
        initHourText = ( TextView ) rootView.findViewById(R.id.init_hour);
        endHourText = ( TextView ) rootView.findViewById(R.id.end_hour);
        daySelect = ( TextView ) rootView.findViewById(R.id.day_select);

        // Only code 3 binds typeImage, so the icon is set here only for stops.
        if( stopData.code == 3 ) {
            typeImage = ( ImageView ) rootView.findViewById(R.id.img_type);
            updateTypeIcon();
        }

        initPicker = ( TextView ) rootView.findViewById(R.id.init_picker);
        endPicker = ( TextView ) rootView.findViewById(R.id.end_picker);
        deleteButton = ( Button ) rootView.findViewById(R.id.button_eliminar);
        saveButton = ( Button ) rootView.findViewById(R.id.button_guardar);
        stopSpinner = ( Spinner ) rootView.findViewById(R.id.stopList);

        // Private preferences file; the same instance serves the stored type list here and the
        // user hash in each click handler.
        prefs = context.getSharedPreferences("TaldeVel_shared_preferences",
                                             Context.MODE_PRIVATE);

        // An empty or missing value skips parsing and leaves stopNames and stopIds null, which
        // later also disables the spinner setup and selectCurrentStop.
        if( !prefs.getString("TaldeVel_actividades",
                             "").equalsIgnoreCase("") ) {

            this.stopNames = new ArrayList<>();
            this.stopIds = new ArrayList<>();
            try {

                // The stored value is a JSON object whose values are objects with act_nombre and
                // act_id; each value adds one name and one id.
                JSONObject details =
                        new JSONObject(prefs.getString("TaldeVel_actividades",
                                                       ""));

                Iterator<?> keys = details.keys();

                while( keys.hasNext() ) {
                    String key = ( String ) keys.next();
                    // A JSONException from parsing or from a missing key ends the loop and is only
                    // logged, so entries added before it stay in the lists.
                    JSONObject detail = ( JSONObject ) details.get(key);

                    this.stopNames.add(detail.getString("act_nombre"));
                    this.stopIds.add(detail.getString("act_id"));
                }

            } catch( JSONException e ) {
                Log.e(this.tag,
                      "refreshDayInfo: " + e.toString());
            }
        }

        // The spinner gets an adapter and listener only when at least one type was loaded;
        // otherwise it stays empty and sequence keeps the value the caller set.
        if( this.stopNames != null && this.stopNames.size() > 0 ) {
            ArrayAdapter<String> adapter1 = new
                    ArrayAdapter<String>(context,
                                         com.dorrovio.utils.R.layout.support_simple_spinner_dropdown_item,
                                         this.stopNames);

            //layout de los datos del spinner

            stopSpinner.setAdapter(adapter1);

            // Selecting a row changes the type of the entry being edited; the change is only sent
            // when save is pressed.
            stopSpinner.setOnItemSelectedListener(new
                                                          AdapterView.OnItemSelectedListener() {
                                                              @Override
                                                              public void onItemSelected( AdapterView<?> parent,
                                                                                          View view,
                                                                                          int position,
                                                                                          long id ) {
                                                                  // The position indexes stopIds, so the type id, not
                                                                  // the shown name, goes into sequence and later into
                                                                  // parada_tipo; picking the second name stores
                                                                  // stopIds.get(1).
                                                                  stopData.sequence =
                                                                          stopIds.get(position);
                                                                  updateTypeIcon();
                                                              }

                                                              @Override
                                                              public void onNothingSelected( AdapterView<?> parent ) {
                                                                  // With nothing selected, the spinner is moved back
                                                                  // to the entry's current type.
                                                                  selectCurrentStop();
                                                              }
                                                          });
        }

        // Preselects the row whose id matches stopData.sequence, so an existing stop opens with
        // its own type shown.
        selectCurrentStop();

        if( stopData != null ) {
            // A stored start of "08:30" is shown as "08:30:00", and an empty one as "00:00:00".
            initPicker.setText(normalizeTime(stopData.getLabel()));

            // The listener replaces only the shown text and label; nothing is sent until save is
            // pressed.
            initPicker.setOnClickListener(new
                                                  View.OnClickListener() {
                                                      @Override
                                                      public void onClick( View v ) {
                                                          // The dialog opens on the current clock time, not on
                                                          // the time already shown in the field.
                                                          Calendar mcurrentTime = Calendar.getInstance();
                                                          int hour =
                                                                  mcurrentTime.get(Calendar.HOUR_OF_DAY);
                                                          int minute =
                                                                  mcurrentTime.get(Calendar.MINUTE);

                                                          TimePickerDialog mTimePicker =
                                                                  new TimePickerDialog(context,
                                                                                       2,
                                                                                       new TimePickerDialog.OnTimeSetListener() {
                                                                                           @Override
                                                                                           public void onTimeSet( TimePicker timePicker,
                                                                                                                  int selectedHour,
                                                                                                                  int selectedMinute ) {
                                                                                               // formatTime pads and completes the value, so hour 7
                                                                                               // and minute 5 become "07:05:00".
                                                                                               String time = formatTime(
                                                                                                       StopEditFragment.this,
                                                                                                       selectedHour,
                                                                                                       selectedMinute);
                                                                                               initPicker.setText(time);

                                                                                               // The text is always shown, but label changes only
                                                                                               // when the time has the full HH:mm:ss length of 8,
                                                                                               // which formatTime gives for any hour 0 to 23 and
                                                                                               // minute 0 to 59.
                                                                                               if( time.length() == 8 ) {
                                                                                                   stopData.label =
                                                                                                           time;

                                                                                               }
                                                                                           }
                                                                                       },
                                                                                       hour,
                                                                                       minute,
                                                                                       true); // Yes 24 hour time
                                                          mTimePicker.show();

                                                      }
                                                  }); //endof set onclick listener

            // Same normalization as the start field, applied to the end time.
            endPicker.setText(normalizeTime(stopData.getSubject()));

            endPicker.setOnClickListener(new
                                                 View.OnClickListener() {
                                                     @Override
                                                     public void onClick( View v ) {
                                                         // Same flow as the start picker, with the result
                                                         // written into subject instead of label.
                                                         Calendar mcurrentTime = Calendar.getInstance();
                                                         int hour =
                                                                 mcurrentTime.get(Calendar.HOUR_OF_DAY);
                                                         int minute =
                                                                 mcurrentTime.get(Calendar.MINUTE);

                                                         TimePickerDialog mTimePicker =
                                                                 new TimePickerDialog(
                                                                         context,
                                                                         2,
                                                                         new TimePickerDialog.OnTimeSetListener() {
                                                                             @Override
                                                                             public void onTimeSet(
                                                                                     TimePicker timePicker,
                                                                                     int selectedHour,
                                                                                     int selectedMinute ) {
                                                                                 String time = formatTime(
                                                                                         StopEditFragment.this,
                                                                                         selectedHour,
                                                                                         selectedMinute);
                                                                                 endPicker.setText(time);

                                                                                 if( time.length() ==
                                                                                     8 ) {
                                                                                     stopData.subject =
                                                                                             time; // Set the selected time
                                                                                 }
                                                                             }
                                                                         },
                                                                         hour,
                                                                         minute,
                                                                         true); // Yes 24 hour time
                                                         mTimePicker.show();

                                                     }
                                                 }); //endof set onclick listener


            // The button text joins the delete word with the entry kind from buildTitle, such as
            // the delete text followed by the stop text for code 3.
            deleteButton.setText(
                    this.buildTitle(context.getResources().getString(R.string.tle_delete)));

            deleteButton.setOnClickListener(new
                                                    View.OnClickListener() {

                                                        @Override
                                                        public void onClick( View v ) {
                                                            // The delete request names the stop by status and
                                                            // the day by detail, with the user hash read from
                                                            // prefs at click time.
                                                            HashMap<String, String> params = new HashMap<>();
                                                            params.put("tarea", "eliminar_parada");
                                                            params.put("usr_hash",
                                                                       prefs.getString("TaldeVel_usr_hash",
                                                                                       ""));
                                                            params.put("parada_id", stopData.status);
                                                            params.put("dia", stopData.detail);
                                                            // Language code, full locale and the client's time
                                                            // zone offset go with every stop request built in
                                                            // this class: delete, add and edit.
                                                            params.put("languageCode",
                                                                       Locale.getDefault().getLanguage());
                                                            params.put("language",
                                                                       Locale.getDefault().toString());
                                                            params.put("timeZoneOffsetHours",
                                                                       apiClient.timeZoneOffset);
                                                            apiClient.sendRequest("eliminar_parada",
                                                                                  params);
                                                        }
                                                    });

            // Reads stopData at click time, so it sees every change made by the pickers, spinner
            // and date picker since the view was built.
            saveButton.setOnClickListener(new
                                                  View.OnClickListener() {

                                                      // Dispatches on code: 1 and 2 edit the day's start
                                                      // or end through editDay, and 3 adds or edits a stop
                                                      // through sendRequest, while code 0 matches no
                                                      // branch and sends nothing. Each branch first
                                                      // rejects an unchanged entry, then a time that does
                                                      // not parse, then times out of order, and sends only
                                                      // when all checks pass.
                                                      @Override
                                                      public void onClick( View v ) {
                                                          //puedo cmbiar el incio
                                                          if( stopData.code == 1 ||
                                                              stopData.code == 2 ) {

                                                              if( stopData.code == 1 ) {
                                                                  // A start equal to the original, ignoring case,
                                                                  // shows tle_msg and sends nothing.
                                                                  if( stopData.getLabel()
                                                                                  .equalsIgnoreCase(
                                                                                          originalStopData.getLabel()) ) {
                                                                      MessageHelper.showMessageRes(
                                                                              StopEditFragment.this,
                                                                              R.string.tle_msg,
                                                                              false);
                                                                  } else {
                                                                      // Day and time are joined as "yyyy-MM-dd HH:mm:ss"
                                                                      // for toEpochSeconds; an empty result means the text
                                                                      // did not parse.
                                                                      String labelCheck =
                                                                              toEpochSeconds(stopData.detail +
                                                                                             " " +
                                                                                             stopData.getLabel());
                                                                      String summaryCheck =
                                                                              toEpochSeconds(stopData.detail +
                                                                                             " " +
                                                                                             stopData.summary);
                                                                      if( labelCheck.length() > 0 ) {
                                                                          // The new start must be strictly earlier than
                                                                          // summary on the same day. Equal times are rejected
                                                                          // too, and summary is shown in the message. A day
                                                                          // still running has no summary, so no end bound.
                                                                          if( summaryCheck.length() > 0 &&
                                                                              Long.parseLong(labelCheck) >=
                                                                              Long.parseLong(summaryCheck) ) {
                                                                              showMessage(
                                                                                      getResources().getString(
                                                                                              R.string.tle_date_error_4) +
                                                                                      " (" +
                                                                                      stopData.summary +
                                                                                      ")",
                                                                                      false);
                                                                          } else {
                                                                              // The new start is sent as epoch seconds, with
                                                                              // status and detail naming the day and "incio"
                                                                              // naming the field.
                                                                              apiClient.editDay(
                                                                                      prefs.getString(
                                                                                              "TaldeVel_usr_hash",
                                                                                              ""),
                                                                                      stopData.status,
                                                                                      stopData.detail,
                                                                                      "incio",
                                                                                      labelCheck);
                                                                          }
                                                                      } else {
                                                                          // Reached when the start time does not parse
                                                                          // together with the day.
                                                                          MessageHelper.showMessageRes(
                                                                                  StopEditFragment.this,
                                                                                  R.string.tle_date_error_0,
                                                                                  false);
                                                                      }
                                                                  }
                                                              } else if( stopData.code == 2 ) {

                                                                  // An end equal to the original, ignoring case, shows
                                                                  // tle_msg and sends nothing.
                                                                  if( stopData.getSubject()
                                                                                  .equalsIgnoreCase(
                                                                                          originalStopData.getSubject()) ) {
                                                                      MessageHelper.showMessageRes(
                                                                              StopEditFragment.this,
                                                                              R.string.tle_msg,
                                                                              false);
                                                                  } else {
                                                                      // Built the same way as for the start; author is the
                                                                      // time the new end has to pass.
                                                                      String subjectCheck =
                                                                              toEpochSeconds(stopData.detail +
                                                                                             " " +
                                                                                             stopData.getSubject());
                                                                      String authorCheck =
                                                                              toEpochSeconds(stopData.detail +
                                                                                             " " +
                                                                                             stopData.author);
                                                                      if( subjectCheck.length() > 0 ) {
                                                                          // The new end must be strictly later than author on
                                                                          // the same day. Equal times are rejected, and author
                                                                          // is shown in the message. An author that does not
                                                                          // parse sets no bound.
                                                                          if( authorCheck.length() > 0 &&
                                                                              Long.parseLong(subjectCheck) <=
                                                                              Long.parseLong(authorCheck) ) {
                                                                              showMessage(
                                                                                      getResources().getString(
                                                                                              R.string.tle_date_error_5) +
                                                                                      " (" +
                                                                                      stopData.author +
                                                                                      ")",
                                                                                      false);
                                                                          } else {
                                                                              // Sends the new end as epoch seconds, with "fin" as
                                                                              // the field name.
                                                                              apiClient.editDay(
                                                                                      prefs.getString(
                                                                                              "TaldeVel_usr_hash",
                                                                                              ""),
                                                                                      stopData.status,
                                                                                      stopData.detail,
                                                                                      "fin",
                                                                                      subjectCheck);
                                                                          }
                                                                      } else {
                                                                          // Reached when the end time does not parse together
                                                                          // with the day.
                                                                          MessageHelper.showMessageRes(
                                                                                  StopEditFragment.this,
                                                                                  R.string.tle_date_error_0,
                                                                                  false);
                                                                      }
                                                                  }
                                                              }
                                                          }

                                                          // For a stop, a change in type, start or end counts
                                                          // as an edit; all three must equal the original for
                                                          // the save to be skipped.
                                                          if( stopData.code == 3 ) {
                                                              //shcek stop type
                                                              if( stopData.sequence
                                                                              .equalsIgnoreCase(
                                                                                      originalStopData.sequence) &&
                                                                  stopData.getLabel()
                                                                                  .equalsIgnoreCase(
                                                                                          originalStopData.getLabel()) &&
                                                                  stopData.getSubject()
                                                                                  .equalsIgnoreCase(
                                                                                          originalStopData.getSubject()) ) {
                                                                  // Type, start and end all equal the original, so
                                                                  // nothing is sent.
                                                                  MessageHelper.showMessageRes(
                                                                          StopEditFragment.this,
                                                                          R.string.tle_msg,
                                                                          false);
                                                              } else {
                                                                  //valiudar que no sea mas sea mayor el inicio

                                                                  String labelCheck =
                                                                          toEpochSeconds(stopData.detail +
                                                                                         " " +
                                                                                         stopData.getLabel());
                                                                  // Both times use the same day, so a stop cannot
                                                                  // cross midnight: an end of 00:30:00 after a start
                                                                  // of 23:00:00 parses as earlier and is rejected
                                                                  // below.
                                                                  String subjectCheck =
                                                                          toEpochSeconds(stopData.detail +
                                                                                         " " +
                                                                                         stopData.getSubject());

                                                                  // When either time fails to parse, the else branch
                                                                  // shows tle_date_error_0.
                                                                  if( labelCheck.length() > 0 && subjectCheck.length() > 0 ) {
                                                                      long auxLabelCheck =
                                                                              Long.parseLong(labelCheck);
                                                                      long auxSubjectCheck =
                                                                              Long.parseLong(subjectCheck);

                                                                      // Zero-length and reversed stops are rejected:
                                                                      // 10:00:00 to 10:00:00 gives equal seconds and shows
                                                                      // tle_date_error_1.
                                                                      if( auxLabelCheck >= auxSubjectCheck ) {
                                                                          MessageHelper.showMessageRes(
                                                                                  StopEditFragment.this,
                                                                                  R.string.tle_date_error_1,
                                                                                  false);
                                                                      } else {
                                                                          // Adding sends at once, without the author and
                                                                          // summary bounds that an edit checks.
                                                                          if( isAdding ) {
                                                                              // The add request carries day, type, start and end
                                                                              // plus device name, SDK level, package name and app
                                                                              // version, and no parada_id, since the stop does not
                                                                              // exist yet.
                                                                              HashMap<String, String> params = new HashMap<>();
                                                                              params.put("tarea", "anadir_parada");
                                                                              params.put("usr_hash",
                                                                                         prefs.getString("TaldeVel_usr_hash",
                                                                                                         ""));
                                                                              params.put("dia", stopData.detail);
                                                                              params.put("parada_tipo", stopData.sequence);
                                                                              params.put("hora_inicio", labelCheck);
                                                                              params.put("hora_fin", subjectCheck);
                                                                              params.put("dispostivo", apiClient.getDeviceName());
                                                                              params.put("version",
                                                                                         String.valueOf(Build.VERSION.SDK_INT));
                                                                              params.put("bundle",
                                                                                         apiClient.context.getPackageName());
                                                                              // When the package lookup fails, the version is sent
                                                                              // as "0" and the request still goes out.
                                                                              PackageManager packageManager =
                                                                                      apiClient.context.getPackageManager();
                                                                              String versionName;
                                                                              try {
                                                                                  versionName = packageManager.getPackageInfo(
                                                                                          apiClient.context.getPackageName(),
                                                                                          0).versionName;
                                                                              } catch( PackageManager.NameNotFoundException e ) {
                                                                                  e.printStackTrace();
                                                                                  versionName = "0";
                                                                              }
                                                                              params.put("build", versionName);
                                                                              params.put("languageCode",
                                                                                         Locale.getDefault().getLanguage());
                                                                              params.put("language",
                                                                                         Locale.getDefault().toString());
                                                                              params.put("timeZoneOffsetHours",
                                                                                         apiClient.timeZoneOffset);
                                                                              apiClient.sendRequest("anadir_parada",
                                                                                                    params);
                                                                          } else {
                                                                              // When editing, the stop must start strictly after
                                                                              // author and end strictly before summary, both on
                                                                              // the same day. A bound that is empty, as summary of
                                                                              // a day still running, is not checked.
                                                                              String newDateLabel =
                                                                                      toEpochSeconds(
                                                                                              stopData.detail +
                                                                                              " " +
                                                                                              stopData.author);
                                                                              String
                                                                                      newDateSubject =
                                                                                      toEpochSeconds(
                                                                                              stopData.detail +
                                                                                              " " +
                                                                                              stopData.summary);

                                                                              // A start equal to author counts as too early: a
                                                                              // start at author's exact time shows
                                                                              // tle_date_error_2 with author in the message.
                                                                              if( newDateLabel.length() > 0 &&
                                                                                  auxLabelCheck <= Long.parseLong(newDateLabel) ) {
                                                                                  showMessage(
                                                                                          getResources().getString(
                                                                                                  R.string.tle_date_error_2) +
                                                                                          " (" +
                                                                                          stopData.author +
                                                                                          ")",
                                                                                          false);
                                                                              } else if( newDateSubject.length() > 0 &&
                                                                                         auxSubjectCheck >= Long.parseLong(newDateSubject) ) {
                                                                                  // An end at or after summary shows tle_date_error_3
                                                                                  // with summary in the message; this check runs only
                                                                                  // when the start check has passed.
                                                                                  showMessage(
                                                                                          getResources().getString(
                                                                                                  R.string.tle_date_error_3) +
                                                                                          " (" +
                                                                                          stopData.summary +
                                                                                          ")",
                                                                                          false);
                                                                              } else {
                                                                                  // The edit request names the stop by status and
                                                                                  // sends the type, which may have changed, and start
                                                                                  // and end as epoch seconds.
                                                                                  HashMap<String, String> params = new HashMap<>();
                                                                                  params.put("tarea", "editar_parada");
                                                                                  params.put("usr_hash",
                                                                                             prefs.getString("TaldeVel_usr_hash",
                                                                                                             ""));
                                                                                  params.put("parada_id", stopData.status);
                                                                                  params.put("dia", stopData.detail);
                                                                                  params.put("parada_tipo", stopData.sequence);
                                                                                  params.put("hora_inicio", labelCheck);
                                                                                  params.put("hora_fin", subjectCheck);
                                                                                  params.put("languageCode",
                                                                                             Locale.getDefault().getLanguage());
                                                                                  params.put("language",
                                                                                             Locale.getDefault().toString());
                                                                                  params.put("timeZoneOffsetHours",
                                                                                             apiClient.timeZoneOffset);
                                                                                  apiClient.sendRequest("editar_parada",
                                                                                                        params);
                                                                              }
                                                                          }
                                                                      }

                                                                  } else {
                                                                      // Reached when the start or the end does not parse
                                                                      // together with the day.
                                                                      MessageHelper.showMessageRes(
                                                                              StopEditFragment.this,
                                                                              R.string.tle_date_error_0,
                                                                              false);
                                                                  }
                                                              }
                                                          }

                                                      }
                                                  });

            // Day and type selection are wired only when adding; an existing entry keeps the day
            // it was opened with.
            if( this.isAdding ) {
                // Holds the chosen day; it starts on the current date, which is also the day the
                // dialog opens on.
                final Calendar myCalendar = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener dateListener =
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet( DatePicker view,
                                                   int year,
                                                   int monthOfYear,
                                                   int dayOfMonth ) {
                                myCalendar.set(Calendar.YEAR,
                                               year);
                                myCalendar.set(Calendar.MONTH,
                                               monthOfYear);
                                myCalendar.set(Calendar.DAY_OF_MONTH,
                                               dayOfMonth);

                                // Formats as yyyy-MM-dd, the pattern toEpochSeconds expects before
                                // the time, so detail can later be joined with a time and
                                // converted.
                                SimpleDateFormat
                                        sdf =
                                        new SimpleDateFormat("yyyy-MM-dd",
                                                             getResources().getConfiguration().locale);
                                String date = sdf.format(myCalendar.getTime());
                                String aux =
                                        context.getResources().getString(R.string.tl_day) +
                                        ": " +
                                        date;
                                dayText.setText(aux);
                                // Writing detail makes the chosen day the one used by the save
                                // handler's checks and requests.
                                stopData.detail = date;
                            }
                        };

                datePicker = new DatePickerDialog(context,
                                                  dateListener,
                                                  myCalendar.get(Calendar.YEAR),
                                                  myCalendar.get(Calendar.MONTH),
                                                  myCalendar.get(Calendar.DAY_OF_MONTH));

                // Tapping the day row swaps the placeholder for the day text and opens the date
                // picker.
                linearDay.setOnClickListener(new
                                                     View.OnClickListener() {

                                                         @Override
                                                         public void onClick( View v ) {
                                                             dayText.setVisibility(View.VISIBLE);
                                                             daySelect.setVisibility(View.GONE);
                                                             datePicker.show();
                                                         }


                                                     });

                // Reveals the type row, whose spinner sets sequence, and hides the row that was
                // tapped.
                linearSelectType.setOnClickListener(new
                                                            View.OnClickListener() {
                                                                @Override
                                                                public void onClick( View v ) {
                                                                    linearType.setVisibility(View.VISIBLE);
                                                                    linearSelectType.setVisibility(
                                                                            View.GONE);
                                                                }
                                                            });
            }
        }

        // Sets the header and the visibility of each row; it runs after the handlers, and its last
        // step overrides earlier visibility while adding.
        if( stopData.code == 0 ) {
            // Datos del encabezado
            typeText.setVisibility(View.GONE);
            // For code 0 the day line shows the error text instead of a day, and the type line is
            // hidden.
            dayText.setText(context.getResources().getString(R.string.tle_error));

        } else {
            typeText.setVisibility(View.VISIBLE);
            // An empty extra gives only the entry kind, such as the tle_end text for code 2.
            typeText.setText(buildTitle(""));
            String aux = context.getResources().getString(R.string.tl_day) +
                         ": " +
                         stopData.detail;
            dayText.setText(aux);
            saveButton.setVisibility(View.VISIBLE);

            // Delete is hidden for codes 1 and 2 and while adding, and shown for every other code.
            if( stopData.code == 1 || stopData.code == 2 || isAdding ) {
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
            }

            if( stopData.code == 3 ) {
                linearType.setVisibility(View.VISIBLE);

                // Stops label both time rows with their own start and end text.
                initHourText.setText(
                        context.getResources().getString(R.string.tle_init_hour));
                endHourText.setText(
                        context.getResources().getString(R.string.tle_end_hour));

                if( isAdding ) {
                    saveButton.setText(
                            context.getResources().getString(R.string.tle_add_stop));
                }
            } else {
                linearType.setVisibility(View.GONE);

            }

            if( stopData.code == 1 || stopData.code == 3 ) {
                linearInit.setVisibility(View.VISIBLE);

                // For code 1 the generic hour label replaces the start label, since the row then
                // holds the day's start alone.
                if( stopData.code == 1 ) {
                    String
                            auxInit =
                            context.getResources().getString(R.string.tle_hour) + ":";
                    initHourText.setText(auxInit);
                }
            } else {
                linearInit.setVisibility(View.GONE);
            }

            if( stopData.code == 2 || stopData.code == 3 ) {
                linearEnd.setVisibility(View.VISIBLE);

                // For code 2 the generic hour label replaces the end label, in the same way as the
                // start row for code 1.
                if( stopData.code == 2 ) {
                    String
                            auxEnd =
                            context.getResources().getString(R.string.tle_hour) + ":";
                    endHourText.setText(auxEnd);
                }
            } else {
                linearEnd.setVisibility(View.GONE);
            }

            // Adding hides dayText and linearType, including the type row shown just above for
            // code 3, and the row handlers reveal them on tap; editing hides the select rows
            // instead.
            if( isAdding ) {
                dayText.setVisibility(View.GONE);
                linearType.setVisibility(View.GONE);
            } else {
                daySelect.setVisibility(View.GONE);
                linearSelectType.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Cancels pending apiClient requests. apiClient is null if onCreateView never ran.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if( apiClient != null ) {
            apiClient.cancelAll();
        }
    }

    /**
     * Same cancellation as onDetach, with the same null guard.
     */
    @Override
    public void onPause() {
        super.onPause();
        if( apiClient != null ) {
            apiClient.cancelAll();
        }
    }

    /**
     * Pads hour and minute to two digits and appends seconds through normalizeTime; 9 and 45 give
     * "09:45" and then "09:45:00". It is static, so it takes the fragment whose normalizeTime it
     * uses.
     */
    public static String formatTime( StopEditFragment this_f, int selectedHour, int selectedMinute ) {
        String h = String.valueOf(selectedHour);
        String m = String.valueOf(selectedMinute);
        if( selectedHour < 10 ) {
            h = "0" + h;
        }
        if( selectedMinute < 10 ) {
            m = "0" + m;
        }

        // For picker values the joined string is always 5 characters, so normalizeTime appends
        // ":00".
        return this_f.normalizeTime(h + ":" + m);
    }

    /**
     * Brings a time to HH:mm:ss: an empty string becomes "00:00:00", a 5-character HH:mm gains
     * ":00", and any other length, such as "12:00:00" or "9:00", comes back unchanged. A null
     * argument throws NullPointerException.
     */
    public final String normalizeTime(String texto){
        if (!texto.equalsIgnoreCase("")){
            if (texto.length() == 5){
                texto = texto + ":00";
            }
        }else{
            texto = "00:00:00";
        }
        return texto;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and returns whole seconds since the
     * epoch as a decimal string, or an empty string when parsing fails. Callers test length() > 0
     * before Long.parseLong. On a day with no clock change, 09:00:00 and 17:30:00 differ by 30600
     * seconds.
     */
    public final String toEpochSeconds( String date ) {
        String epochTime = "";
        SimpleDateFormat
                formatter =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                     getResources().getConfiguration().locale);
        Date newDate;
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field such as hour 25
            // rolls over into the next day instead of failing.
            newDate = formatter.parse(date);
            if( newDate != null ) {
                // Milliseconds are divided by 1000 with integer division, dropping any fraction of
                // a second.
                epochTime = String.valueOf((newDate.getTime() / 1000));
            }
        } catch( ParseException e ) {
            e.printStackTrace();
        }
        return epochTime;
    }

    /**
     * Moves the spinner to the row whose id equals stopData.sequence, ignoring case. With no match
     * the spinner keeps its row, and with duplicate ids the last match wins because the loop does
     * not stop.
     */
    public final void selectCurrentStop() {
        // No stop types were stored
        if( stopIds == null ) {
            return;
        }
        for( int i = 0; i < stopIds.size(); i++ ) {
            if( stopIds.get(i).equalsIgnoreCase(stopData.sequence) ) {
                stopSpinner.setSelection(i);
            }
        }
    }

    /**
     * Maps the type ids "1", "2" and "3" to their icons, and any other id to the unknown icon.
     * Needs typeImage, which onCreateView binds only for code 3.
     */
    public final void updateTypeIcon() {
        if( stopData.sequence.equalsIgnoreCase("1") ) {
            typeImage.setImageResource(R.drawable.ic_action_ausencia_personal);
        } else if( stopData.sequence.equalsIgnoreCase("2") ) {
            typeImage.setImageResource(R.drawable.ic_action_sin_ordenador);
        } else if( stopData.sequence.equalsIgnoreCase("3") ) {
            typeImage.setImageResource(R.drawable.ic_action_comida);
        } else {
            typeImage.setImageResource(R.drawable.ic_action_desconocido);
        }
    }

    /**
     * Puts extra and a space first when extra is not empty, then the entry kind: tle_init for code
     * 1, tle_end for code 2, and tle_stop for every other code, including 0 and 3.
     */
    public final String buildTitle( String extra ) {
        String aux = "";
        if( extra.length() > 0 ) {
            aux = aux + extra + " ";
        }
        if( stopData.code == 1 ) { //incio
            aux = aux + context.getResources()
                               .getString(R.string.tle_init);

        } else if( stopData.code == 2 ) { //fin
            aux = aux + context.getResources()
                               .getString(R.string.tle_end);

        } else { //parada
            aux = aux + context.getResources()
                               .getString(R.string.tle_stop);

        }
        return aux;
    }

    /**
     * Shows a one-button alert built on the context field. With closeOnOk, OK replaces the content
     * of main_fragment with a new TimeLineFragment and adds the step to the back stack, so Back
     * returns here; without it, OK only closes the dialog.
     */
    public final void showMessage( String msg, final boolean closeOnOk ) {
        androidx.appcompat.app.AlertDialog.Builder dlgAlert  = new androidx.appcompat.app.AlertDialog.Builder(context);
        dlgAlert.setMessage(msg);
        dlgAlert.setPositiveButton(getResources().getString(R.string.button_ok),
                                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick( DialogInterface dialog, int id ) {
                          if( closeOnOk ) {

                              // The new timeline gets this fragment's context field, in the same
                              // way this screen got it from its caller.
                              TimeLineFragment fragment = new TimeLineFragment();
                              fragment.context = context;
                              // When getActivity() returns null, the switch is skipped and OK only closes
                              // the dialog.
                              if( getActivity() != null ) {
                                  FragmentManager fragmentManager  = getActivity().getSupportFragmentManager();
                                  androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager
                                          .beginTransaction();

                                  fragmentTransaction.replace(R.id.main_fragment,
                                                        fragment);
                                  fragmentTransaction.addToBackStack(
                                          null); // navigation from fragment A to B is addded to backstack
                                  fragmentTransaction.commit();
                              }
                          }
                          // Closes the dialog whether or not the screen was switched.
                          dialog.cancel();
                      }
                  });
        dlgAlert.show();
    }

}
