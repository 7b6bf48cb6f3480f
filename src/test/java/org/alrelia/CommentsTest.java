/*
 * Tests the comment section of DetailViewActivity against the HTTP server whose base URL the app
 * reads from the alrelia.server system property. It covers listing and paging on scroll, posting a
 * comment and a reply, the notes for closed, disabled and pre-moderated threads, and recovery when
 * the server fails. signIn logs in with a direct POST and writes the account into AccountManager,
 * so no sign-in screen takes part. Tests that need a subscriber switch the property to a second
 * server process; the @After method points it back at StubServer's server after every test.
 */
package org.alrelia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.alrelia.account.AkiAccount;
import org.alrelia.ui.AkiRecyclerAdapter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    /**
     * Base URL of the subscriber server; null until the first useSubscriberServer call, then
     * reused for the rest of the JVM.
     */
    private static String subscriberServer;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void useSharedServer() throws Exception {
        // StubServer.start returns the URL stored here, so a test that switched to the subscriber
        // server leaves the property pointing at the shared one.
        System.setProperty("alrelia.server", StubServer.start());
    }

    @Test
    public void subscriberPostsACommentAndAReply() throws Exception {
        // The server must be switched before signIn, because signIn posts to whichever server the
        // property names.
        useSubscriberServer();
        signIn("subscriber", "paid2024");
        DetailViewActivity detail = open(Robolectric.buildActivity(MainActivity.class).setup().get(), 0, "2001");
        RecyclerView comments = detail.findViewById(R.id.comments_list);
        // Item 2001 starts with a single comment, so the counts below are one more after each
        // post.
        StubServer.waitFor(() -> comments.getChildCount() == 1);

        detail.findViewById(R.id.comment_add_field).requestFocus();
        // Focusing the inline field shows the fixed input block, which holds the field and button
        // that send() uses.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.comment_add_fixed_block).getVisibility());
        send(detail, "I hope it has benches.");
        // The posted comment is added to the list at the top, which is why the reader's comment
        // moves to position 1.
        StubServer.waitFor(() -> comments.getChildCount() == 2);
        assertTrue(StubServer.texts(comments).contains("I hope it has benches."));

        // Reply to the reader's comment, now second in the list.
        comments.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.comment_reply_btn).performClick();
        send(detail, "Yes, by the lake.");
        // The server's stats list the stored comments in posting order: the first is top-level
        // with reply id 0, and the second carries the id, user id and login of the comment it
        // answers.
        JSONArray stored = new JSONObject(post("stats", "")).getJSONArray("comments");
        assertEquals(2, stored.length());
        assertEquals("0", stored.getJSONObject(0).getString("reply_comment_id"));
        JSONObject reply = stored.getJSONObject(1);
        assertEquals("Yes, by the lake.", reply.getString("text"));
        assertEquals("3001", reply.getString("reply_comment_id"));
        assertEquals("1", reply.getString("reply_user_id"));
        assertEquals("reader", reply.getString("reply_user_login"));

        // Signed out while the item is open (log out, an expired token): the field sends to sign in.
        AkiApp.getInstance().setUserLogout(null);
        // Now focusing the field shows a toast and starts AuthActivity instead of the input block.
        detail.findViewById(R.id.comment_add_field).requestFocus();
        assertEquals(detail.getString(R.string.not_authorised_to_add_a_comment), ShadowToast.getTextOfLatestToast());
        assertEquals(AuthActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commentsPageOnScrollAndANonSubscriberGetsTheSubscribeMessage() throws Exception {
        // reader has no subscription, so it may read comments but not add them.
        signIn("reader", "secret1");
        DetailViewActivity detail = open(Robolectric.buildActivity(MainActivity.class).setup().get(), 0, "1005");
        RecyclerView comments = detail.findViewById(R.id.comments_list);
        StubServer.waitFor(() -> comments.getAdapter() != null);
        // The first page holds 10 comments, and the add block stays hidden for a non-subscriber.
        assertEquals(10, comments.getAdapter().getItemCount());
        assertEquals(View.GONE, detail.findViewById(R.id.comment_add_block).getVisibility());

        NestedScrollView scroll = detail.findViewById(R.id.nested_scroll_view);
        // Scrolls to the bottom: the content's height minus the viewport's height is the largest
        // scroll offset.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        // Reaching the bottom loads the next page, which brings the total to 14.
        StubServer.waitFor(() -> comments.getAdapter().getItemCount() == 14);

        // Reply is still offered, but it answers with the subscribe message.
        comments.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.comment_reply_btn).performClick();
        assertEquals(detail.getString(R.string.subscribe_to_add_comment), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closedDisabledAndModeratedCommentsShowTheirNotes() throws Exception {
        useSubscriberServer();
        signIn("subscriber", "paid2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each pair is an item id and the note view it must show; only 2004, which is
        // pre-moderated, keeps the add block visible.
        int[][] notes = {{2002, R.id.comment_list_closed}, {2003, R.id.comments_disabled}, {2004, R.id.premoderation}};
        for (int[] note : notes) {
            DetailViewActivity detail = open(main, 0, String.valueOf(note[0]));
            StubServer.waitFor(() -> detail.findViewById(note[1]).getVisibility() == View.VISIBLE);
            assertEquals(note[0] == 2004, detail.findViewById(R.id.comment_add_block).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void aCommentTheServerFailsGivesTheSendButtonBack() throws Exception {
        useSubscriberServer();
        signIn("subscriber", "paid2024");
        DetailViewActivity detail = open(Robolectric.buildActivity(MainActivity.class).setup().get(), 0, "2001");
        StubServer.waitFor(() -> ((RecyclerView) detail.findViewById(R.id.comments_list)).getChildCount() == 1);
        detail.findViewById(R.id.comment_add_field).requestFocus();
        // Cleared so that the wait below ends only on a toast raised by this send.
        ShadowToast.reset();
        // The server is unavailable only inside this block, and closing it brings the server back.
        try (AutoCloseable down = StubServer.unavailable()) {
            ((EditText) detail.findViewById(R.id.comment_add_fixed_field)).setText("Will it open on time?");
            detail.findViewById(R.id.comment_add_fixed_btn).performClick();
            StubServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        assertEquals(detail.getString(R.string.cannot_add_a_comment), ShadowToast.getTextOfLatestToast());
        // After the failure the send button is visible again, so the user can retry.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.comment_add_fixed_btn).getVisibility());
    }

    @Test
    public void aFailedCommentPageEndsItsLoadAndPagingResumes() throws Exception {
        // No sign-in is needed, because reading comments does not require an account.
        DetailViewActivity detail = open(Robolectric.buildActivity(MainActivity.class).setup().get(), 0, "1005");
        RecyclerView comments = detail.findViewById(R.id.comments_list);
        StubServer.waitFor(() -> comments.getAdapter() != null);
        NestedScrollView scroll = detail.findViewById(R.id.nested_scroll_view);
        int bottom = scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight();
        try (AutoCloseable down = StubServer.unavailable()) {
            scroll.scrollTo(0, bottom);
            // A failed page request still hides the loading block.
            StubServer.waitFor(() -> detail.findViewById(R.id.comments_loading_block).getVisibility() == View.GONE);
        }
        // Scrolling to the top first makes the second scroll to the bottom a real position change,
        // which starts a new page request.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, bottom);
        // The retried page arrives, so a failure does not stop paging for good.
        StubServer.waitFor(() -> comments.getAdapter().getItemCount() == 14);
    }

    /** Taps the item with this id in tab "which" of the feed and builds the started DetailViewActivity. */
    static DetailViewActivity open(MainActivity main, int which, String id) throws Exception {
        // Waits until the tab's list exists and has an adapter, because the feed loads
        // asynchronously.
        StubServer.waitFor(() -> StubServer.feedList(main, which) != null && StubServer.feedList(main, which).getAdapter() != null);
        RecyclerView list = StubServer.feedList(main, which);
        JSONArray items = ((AkiRecyclerAdapter) list.getAdapter()).getItems();
        int position = 0;
        // Walks the adapter's items until one has this id; the item must be in the tab, or
        // getJSONObject fails past the end of the array.
        while (!items.getJSONObject(position).optString("id").equals(id)) {
            position++;
        }
        int found = position;
        // The row is scrolled into place so that a view holder exists for the click.
        list.scrollToPosition(found);
        StubServer.waitFor(() -> list.findViewHolderForAdapterPosition(found) != null);
        list.findViewHolderForAdapterPosition(found).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent is built into an activity by hand, because Robolectric does not
        // launch it.
        return Robolectric.buildActivity(DetailViewActivity.class, intent).setup().get();
    }

    /** Signs in on the server and stores the account as AuthActivity.onTokenReceived does. */
    static void signIn(String login, String password) throws Exception {
        // The password is sent Base64-encoded in the aki_password field.
        String encoded = Base64.getEncoder().encodeToString(password.getBytes("UTF-8"));
        JSONObject user = new JSONObject(post("aki_usr", "aki_login=" + login + "&aki_password=" + encoded));
        Account account = new AkiAccount(user.getString("aki_email"));
        Bundle data = new Bundle();
        data.putString("userId", user.getString("id"));
        data.putString("userName", user.getString("nickname"));
        // The subscribed flag comes as a number and is stored as its string form.
        data.putString("userSubscribed", String.valueOf(user.getInt("subscribed")));
        AccountManager accounts = AccountManager.get(AkiApp.getInstance());
        // The account, its user data and the token are all stored before setUserData, so the app
        // sees a complete account when it is told about the change.
        accounts.addAccountExplicitly(account, password, data);
        accounts.setAuthToken(account, "org.alrelia", user.getString("aki_token"));
        AkiApp.getInstance().setUserData(account, true);
    }

    /** POSTs a form to the server the app is pointed at and returns its answer. */
    static String post(String query, String form) throws Exception {
        // Uses whichever server the property names at the moment of the call, so it follows
        // useSubscriberServer.
        URL url = new URL(System.getProperty("alrelia.server") + "/app.php?" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Turning output on makes the request a POST with the form as its body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // reply as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static void send(DetailViewActivity detail, String text) throws Exception {
        // Cleared so that the wait ends only on the toast this send causes.
        ShadowToast.reset();
        ((EditText) detail.findViewById(R.id.comment_add_fixed_field)).setText(text);
        detail.findViewById(R.id.comment_add_fixed_btn).performClick();
        StubServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast must be the success message; a failure toast fails the test here.
        assertEquals(detail.getString(R.string.successfully_added_a_comment), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Points the app at a second stand-in server (one per test JVM) whose data,
     * src/test/resources/subscriber.json, holds a subscriber; @After points it back.
     */
    private static void useSubscriberServer() throws Exception {
        // The second server is started at most once per JVM; later calls only switch the property
        // back to it.
        if (subscriberServer == null) {
            int port;
            // Binding port 0 lets the system choose a free port, which is freed again when the
            // socket closes so the script can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            ProcessBuilder builder = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port));
            // STUBS_DATA makes the same server script load the subscriber data file instead of its
            // default data.
            builder.environment().put("STUBS_DATA", "src/test/resources/subscriber.json");
            builder.redirectErrorStream(true).redirectOutput(new File("target/stub-server-subscriber.log"));
            Process process = builder.start();
            // The process outlives the tests unless it is destroyed, so it is stopped when the JVM
            // shuts down.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Polls until a TCP connection to the port succeeds, which means the script is
            // listening.
            StubServer.waitFor(() -> {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            subscriberServer = "http://127.0.0.1:" + port;
        }
        // Set on every call, including when the server is already running.
        System.setProperty("alrelia.server", subscriberServer);
    }
}
