/*
 * Robolectric tests of the projects list and of the project tree picker, reached from MainActivity
 * through the bottom navigation and Today's third action row, plus a direct test of
 * findParentProjectId on a built tree. load() clears the list's adapter before an action and waits
 * for a new one, then checks how many obtener_proyectos_multiples_dias requests the server has
 * logged and returns the period sent with the last one. selectShown() tells tree levels apart by
 * their row count: 2 at the top and 3 inside Cliente A. Assigning a project is checked in the sync
 * payload, the confirmation dialog, Today's current project and the projects list.
 */
package projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.taldevel.lightofworkandroid.MainActivity;
import com.taldevel.lightofworkandroid.R;
import com.taldevel.lightofworkandroid.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONObject;

import app.checkin.TodayFragment;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    private static MainActivity openMain(String login) {
        TestHost.logIn(login);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Today has its day data once its first action row is built.
        TestHost.waitFor(() -> shown(main).getView() != null && shown(main).getView().findViewById(1) != null);
        return main;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private static ProjectsFragment openProjects(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_projects);
        TestHost.waitFor(() -> shown(main) instanceof ProjectsFragment);
        return (ProjectsFragment) shown(main);
    }

    /** Runs the action (null: the first load is under way), waits for the list it loads, checks it was
     *  the n-th load and returns the period sent. */
    private static String load(ProjectsFragment f, int n, Runnable action) throws Exception {
        if (action != null) {
            // A null adapter marks the wait: a finished load sets a new one.
            f.listView.setAdapter(null);
            action.run();
        }
        TestHost.waitFor(() -> f.listView.getAdapter() != null);
        List<StandInServer.Received> sent = TestHost.server().received("obtener_proyectos_multiples_dias");
        // n counts every request since setUp, so an extra or missing load fails here.
        assertEquals(n, sent.size());
        return sent.get(n - 1).params().get("periodoTiempo");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void back(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestHost.waitFor(() -> true);
    }

    @Test
    public void projectsListLoadsEachPeriodHighestTimeFirstAndBackGoesToToday() throws Exception {
        MainActivity main = openMain("luis");
        ProjectsFragment f = openProjects(main);
        // The first load, begun on opening, asks for the current month.
        assertEquals("mes_actual", load(f, 1, null));

        LocalDate today = LocalDate.now();
        DateTimeFormatter shownDate = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        // The month's period runs from day 1 to the last day, such as 01/02/2024 to 29/02/2024.
        assertEquals("Del " + today.withDayOfMonth(1).format(shownDate) + " al "
                + today.withDayOfMonth(today.lengthOfMonth()).format(shownDate), f.periodo.getText().toString());
        assertEquals("Total de proyectos: 3", f.totales.getText().toString());
        ListAdapter adapter = f.listView.getAdapter();
        assertEquals(3, adapter.getCount());
        String day = today.format(shownDate);
        // Rows come highest time first, so Interno with 03:00:00 is at position 0.
        View first = adapter.getView(0, null, f.listView);
        assertEquals("Interno", text(first, R.id.project_title));
        assertEquals("Proyecto: Interno", text(first, R.id.project_type));
        assertEquals("Del " + day + " al " + day + ", 1 partes", text(first, R.id.project_period));
        assertEquals("03:00:00", text(first, R.id.project_seconds));
        ProgressBar bar = first.findViewById(R.id.percentBar);
        assertEquals(39, bar.getProgress());
        assertEquals(Color.parseColor("#FF9800"), bar.getProgressTintList().getDefaultColor());
        View second = adapter.getView(1, null, f.listView);
        assertEquals("App", text(second, R.id.project_title));
        // A subproject shows its parent chain before its name.
        assertEquals("Subproyecto: Cliente A > App", text(second, R.id.project_type));
        assertEquals("Web", text(adapter.getView(2, null, f.listView), R.id.project_title));

        // Each period button's action view starts a load; week, then day.
        assertEquals("semana_actual", load(f, 2, () -> f.semana.getActionView().performClick()));
        assertEquals("dia_actual", load(f, 3, () -> f.dia.getActionView().performClick()));
        SwipeRefreshLayout swipe = f.getView().findViewById(R.id.swipe_refresh);
        // Pulling down reloads the period already chosen.
        assertEquals("dia_actual", load(f, 4, () -> TestHost.pullDown(swipe)));
        assertEquals("Del " + day + " al " + day, f.periodo.getText().toString());

        back(main);
        assertTrue(shown(main) instanceof TodayFragment);
    }

    @Test
    public void noProjectsInThePeriodHidesTheListAndWarns() throws Exception {
        MainActivity main = openMain("ana");
        ProjectsFragment f = openProjects(main);
        TestHost.waitFor(() -> f.periodo.getText().length() > 0);
        assertEquals("Total de proyectos: 0", f.totales.getText().toString());
        // With no projects the period line shows the warning instead of dates.
        assertEquals(main.getString(R.string.pl_warning), f.periodo.getText().toString());
        assertEquals(View.GONE, f.listView.getVisibility());
    }

    private static ProjectSelectFragment selectShown(MainActivity main, int rows) {
        TestHost.waitFor(() -> shown(main) instanceof ProjectSelectFragment
                && ((ProjectSelectFragment) shown(main)).getView() != null
                && ((ListView) shown(main).getView().findViewById(R.id.listview)).getAdapter().getCount() == rows);
        return (ProjectSelectFragment) shown(main);
    }

    private static View tap(ProjectSelectFragment f, int position) {
        ListView list = f.getView().findViewById(R.id.listview);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        TestHost.waitFor(() -> true);
        return row;
    }


    private static ProjectSelectFragment openSelect(MainActivity main) {
        TestHost.waitFor(() -> shown(main) instanceof TodayFragment && shown(main).getView() != null
                && shown(main).getView().findViewById(3) != null);
        // Today's project row opens the picker at the top level, with 2 rows.
        shown(main).getView().findViewById(3).performClick();
        return selectShown(main, 2);
    }

    @Test
    public void assignsASubProjectWalkingTheTreeAndTodayShowsIt() throws Exception {
        MainActivity main = openMain("luis");
        ProjectSelectFragment top = openSelect(main);
        ListView list = top.getView().findViewById(R.id.listview);
        View parent = list.getAdapter().getView(0, null, list);
        assertEquals("Cliente A", text(parent, R.id.settings_row_text));
        assertEquals(main.getString(R.string.proyect_subproyects), text(parent, R.id.exp_text));
        assertEquals("Interno", text(list.getAdapter().getView(1, null, list), R.id.settings_row_text));

        // The opened parent heads its children and is assignable itself; back climbs one level, then to Today.
        tap(top, 0);
        list = selectShown(main, 3).getView().findViewById(R.id.listview);
        assertEquals("Cliente A", text(list.getAdapter().getView(0, null, list), R.id.settings_row_text));
        assertEquals(main.getString(R.string.proyect_asign), text(list.getAdapter().getView(0, null, list), R.id.exp_text));
        back(main);
        selectShown(main, 2);
        back(main);
        top = openSelect(main);

        tap(top, 0);
        View web = tap(selectShown(main, 3), 1);
        assertEquals("Web", text(web, R.id.settings_row_text));
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The first sync sent assigns project 11, the id of Web.
        String sent = TestHost.server().received("sincronizar_cliente_servidor").get(0).params().get("json_datos");
        assertTrue(sent, sent.contains("\"diccionarioProyectosDiarios\":{\"11\":"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Se ha asignado el proyecto Web correctamente", TestHost.dialogMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until Today is back and its current project line ends with Web.
        TestHost.waitFor(() -> shown(main) instanceof TodayFragment
                && ((TodayFragment) shown(main)).currentProjectView != null
                && ((TodayFragment) shown(main)).currentProjectView.getText().toString().endsWith("Web"));
        assertEquals("Proyecto actual: Web", ((TodayFragment) shown(main)).currentProjectView.getText().toString());

        // Tapping the current project only says so: nothing is synced and the list stays.
        tap(openSelect(main), 0);
        tap(selectShown(main, 3), 1);
        assertEquals("Web " + main.getString(R.string.proyect_current), TestHost.dialogMessage());
        // Still only the one sync from the assignment.
        assertEquals(1, TestHost.server().received("sincronizar_cliente_servidor").size());
        assertTrue(shown(main) instanceof ProjectSelectFragment);

        // Web runs now: its row in the projects list ends today.
        ProjectsFragment projects = openProjects(main);
        // Counts start again from the first load here, as only the projects list's own requests
        // are counted.
        load(projects, 1, null);
        String day = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        View row = projects.listView.getAdapter().getView(2, null, projects.listView);
        assertEquals("Web", text(row, R.id.project_title));
        // Web now has 2 parts, the last ending today.
        assertEquals("Del " + day + " al " + day + ", 2 partes", text(row, R.id.project_period));
    }

    private static JSONObject project(String id, String parent, JSONObject children) throws Exception {
        JSONObject p = new JSONObject().put("pro_id", id).put("pro_padre", parent)
                .put("contadorSubProyectos", children == null ? 0 : children.length());
        return children == null ? p : p.put("subProyectos", children);
    }

    @Test
    public void findParentProjectIdSearchesEveryLevelOfTheTree() throws Exception {
        JSONObject tree = new JSONObject()
                .put("10", project("10", "0", new JSONObject()
                        .put("11", project("11", "10", new JSONObject().put("111", project("111", "11", null))))))
                .put("20", project("20", "0", new JSONObject().put("21", project("21", "20", null))));
        // The activity is built without setup(): findParentProjectId works on the tree and
        // selectedProjectId alone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        // Each pair is a selected id and its expected parent: a top-level project gives "0" and an
        // id missing from the tree gives null.
        String[][] cases = {{"111", "11"}, {"11", "10"}, {"21", "20"}, {"20", "0"}, {"99", null}};
        for (String[] c : cases) {
            main.selectedProjectId = c[0];
            // The selected id is the assertion message, naming the failing case.
            assertEquals(c[0], c[1], main.findParentProjectId(tree));
        }
    }
}
