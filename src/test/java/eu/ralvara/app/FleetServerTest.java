package eu.ralvara.app;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solmetor.app.proxy.standalone.ActivatedProxy;
import com.solmetor.app.proxy.standalone.connection.GatsGatewayStandIn;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.TokenStringParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.ralvara.app.activity.LoginActivity;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.adapter.CommunicationAdapter;
import eu.ralvara.app.fragment.CommunicationFragment;
import eu.ralvara.app.fragment.DashboardFragment;
import eu.ralvara.app.fragment.EBSFragment;
import eu.ralvara.app.fragment.LoginFragment;
import eu.ralvara.app.fragment.SelectTourDialogFragment;
import eu.ralvara.app.fragment.TourFragment;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.common.model.ListItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/**
 * The driver's screens with the real proxy service and the fleet server's gateway stand-in: a tour
 * with two stops and texts that the server sends reach the tour list, the tour screen and the
 * chat, and a reply typed in the chat reaches the server; the trailer's EBS screen shows the
 * server's answer to its request.
 */
@RunWith(RobolectricTestRunner.class)
public class FleetServerTest {

    private GatsGatewayStandIn gateway;
    private ActivatedProxy proxy;
    private ActivityController<MainActivity> screen;

    /** The driver logs in with the proxy and the gateway stand-in, and MainActivity shows. */
    @Before
    public void start() throws Exception {
        gateway = new GatsGatewayStandIn(47100);
        proxy = new ActivatedProxy();
        // a device without the scanner service, which MainActivity's ScanCtrlClient binds
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.zendazo.scanctrl.START_SERVICE");
        screen = logIn();
    }

    /** The driver 4711 logs in on LoginActivity; the main screen that the program opens then. */
    static ActivityController<MainActivity> logIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the proxy's answer to the screen's first request brings the login form
        ActivatedProxy.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("login") != null);
        LoginFragment form = (LoginFragment) login.getSupportFragmentManager().findFragmentByTag("login");
        form.mUsername.setText("4711");
        form.mLoginButton.performClick();
        ActivatedProxy.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @After
    public void close() throws Exception {
        try {
            proxy.close();
        } finally {
            gateway.close();
        }
    }

    @Test
    public void tourAndTextFromServerReachDriverAndReplyGoesBack() throws Exception {
        MainActivity main = screen.get();
        send(107, new FvDataList.Builder("Tokens").insertString("160", "T-4711")
                .insertString("166", "03.03.2025 06:30:00"));
        send(108, new FvDataList.Builder("Tokens").insertString("160", "1").insertString("162", "T-4711")
                .insertString("164", "S-1").insertString("27_44", "20").insertString("171", "Mueller Logistik")
                .insertString("172", "Hafenstrasse 1").insertString("175", "20457").insertString("177", "Hamburg"));
        send(108, new FvDataList.Builder("Tokens").insertString("160", "2").insertString("162", "T-4711")
                .insertString("164", "S-2").insertString("27_44", "21").insertString("165", "Schmidt Handel")
                .insertString("166", "Marktplatz 5").insertString("169", "80331").insertString("170", "Muenchen"));
        gateway.send(0, "Bitte Rampe 3 anfahren".getBytes(ISO_8859_1));
        ActivatedProxy.waitFor(() -> gateway.echoed.size() == 4);

        // the screen on again, the dashboard reloads the driver: its recent events lead to
        // the server's text in the chat, and a reply typed there reaches the server. A phone's
        // dashboard lists the newest two, by the time each component stored its row (not the
        // order the server sent them in), and a row for the rest once the tour, its two stops
        // and the text are stored; that row leads to the full list.
        screen.pause().resume();
        RecyclerView recent = ((DashboardFragment) shown(main)).mRecentEventsRecyclerView;
        ActivatedProxy.waitFor(() -> recent.getAdapter().getItemCount() == 3 && recent.getAdapter().getItemViewType(2) == 1);
        RecyclerView.ViewHolder more = recent.getAdapter().createViewHolder(recent, 1);
        recent.getAdapter().bindViewHolder(more, 2);
        more.itemView.performClick();
        row((RecyclerView) shown(main).getView(), "Bitte Rampe 3 anfahren").performClick();
        CommunicationFragment chat = (CommunicationFragment) shown(main);
        ActivatedProxy.waitFor(() -> row(chat.mRecyclerView, "Bitte Rampe 3 anfahren") != null);
        chat.mInputView.setText("Bin in 10 Minuten da");
        chat.getView().findViewById(R.id.send).performClick();
        ActivatedProxy.waitFor(() -> gateway.received.stream().anyMatch(m -> m.macro == 0
                && new String(m.content, ISO_8859_1).equals("Bin in 10 Minuten da")));
        // acknowledged by the server: the reply is marked delivered
        ActivatedProxy.waitFor(() -> ((CommunicationAdapter) chat.mRecyclerView.getAdapter()).getMessages().stream()
                .anyMatch(m -> m.getContent().equals("Bin in 10 Minuten da") && m.getState() == 3));
        // a text of over 1000 bytes (gats4j's long form) shows whole in the open chat
        String list = "Ladeliste: " + "Palette Tiefkuehlware, ".repeat(50);
        gateway.send(0, list.getBytes(ISO_8859_1));
        ActivatedProxy.waitFor(() -> row(chat.mRecyclerView, list) != null);

        // back on the dashboard, "Select tour" lists the tour; its screen lists both stops
        main.findViewById(R.id.drawer_dashboard).performClick();
        ActivatedProxy.waitFor(() -> Application.getInstance().getDriver().getTours().stream()
                .anyMatch(t -> "T-4711".equals(t.getDescription())));
        row(((DashboardFragment) shown(main)).mActionRecyclerView, main.getString(R.string.select_tour)).performClick();
        ActivatedProxy.idle();
        ListView tours = ((SelectTourDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("dialog-select-tour")).getDialog().findViewById(android.R.id.list);
        assertTrue(texts(tours).contains("T-4711"));
        int position = 0;
        while (!"T-4711".equals(((ListItem) tours.getItemAtPosition(position)).getDescription())) {
            position++;
        }
        tours.performItemClick(tours.getChildAt(position), position, 0);
        TourFragment tour = (TourFragment) shown(main);
        ActivatedProxy.waitFor(() -> tour.mStopsRecyclerView.getAdapter() != null
                && row(tour.mStopsRecyclerView, "Schmidt Handel") != null);
        assertNotNull(row(tour.mStopsRecyclerView, "Mueller Logistik"));
    }

    /**
     * The trailer's EBS screen asks the server (a REST request of over 1000 bytes, in the long
     * form); the server's answer shows on it when the screen asks again.
     */
    @Test
    public void ebsScreenShowsServersAnswer() throws Exception {
        MainActivity main = screen.get();
        row(((DashboardFragment) shown(main)).mActionRecyclerView, main.getString(R.string.navdrawer_trailer)).performClick();
        TrailerFragment trailer = (TrailerFragment) shown(main);
        ActivatedProxy.waitFor(() -> texts(trailer.mTabs).contains("EBSData"));
        int tab = texts(trailer.mTabs).indexOf("EBSData");
        trailer.mTabs.getChildAt(tab).performClick();
        ActivatedProxy.idle();
        EBSFragment ebs = (EBSFragment) trailer.getChildFragmentManager().findFragmentById(R.id.tab_content);
        Predicate<GatsGatewayStandIn.Received> ebsRequest = m -> m.macro == 125
                && new String(m.content, ISO_8859_1).contains("\"ReqId\":\"EBS\"");
        // the screen asks again at its interval until the server connection is up
        ActivatedProxy.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return gateway.received.stream().anyMatch(ebsRequest);
        });
        JSONObject request = new JSONObject(new String(
                gateway.received.stream().filter(ebsRequest).findFirst().get().content, ISO_8859_1));
        String at = DateTimeUtils.formatMachineReadableDateTime(new Date());
        // uncompressed (0), JSON (1): the trailer's latest data for the request's context
        gateway.send(125, ("\0\1{\"Ctx\":\"" + request.getString("Ctx") + "\",\"R\":[{\"D\":{\"list\":[{\"EBS\":{"
                + "\"BD_EBS_CHASSIS_NUMBER\":{\"v\":\"W09TJW218KKM33119\",\"t\":\"" + at + "\"},"
                + "\"BD_EBS_AXLE_LOAD_SUM\":{\"v\":7000,\"t\":\"" + at + "\"}}}]}}]}").getBytes(ISO_8859_1));
        // the screen asks again after its interval
        ActivatedProxy.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return ebs.mChassisNumberView.getText().toString().equals("W09TJW218KKM33119");
        });
        assertEquals("7.0 t", ebs.mAxleLoadView.getText().toString());
    }

    private void send(int macro, FvDataList.Builder tokens) {
        gateway.send(macro, TokenStringParser.generate(tokens.toFvList()));
    }

    /** The row of the list that shows this text, or null. */
    static View row(RecyclerView list, String text) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            if (texts(row.itemView).contains(text)) {
                return row.itemView;
            }
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static Fragment shown(MainActivity main) {
        ActivatedProxy.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
