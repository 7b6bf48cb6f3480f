/*
 * Robolectric tests of the poll block on news item 7001, using CommentsTest's helpers to sign up,
 * sign in, post to the stub server and open the detail. A signed-in user's tap marks an option and
 * opens a dialog; cancelling unmarks it, and voting sends the choice, which the stub's stats then
 * hold under the user's id. Further taps after a vote open nothing. A guest is sent to
 * AuthActivity, and a vote that fails on the server closes the dialog with an error toast.
 */
package org.alrelia;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PollTest {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void aSignedInUserVotesOnceInThePoll() throws Exception {
        // nanoTime makes the login new on each run, so the sign-up never meets an account that
        // already exists.
        String login = "voter" + System.nanoTime();
        // The sign-up form takes the password Base64-encoded from its UTF-8 bytes, while signIn is
        // given it in plain form.
        String password = Base64.getEncoder().encodeToString("secret99".getBytes("UTF-8"));
        CommentsTest.post("aki_sign_up_usr", "sign_up_login=" + login + "&sign_up_email=" + login
                + "@example.com&sign_up_password=" + password);
        CommentsTest.signIn(login, "secret99");
        DetailViewActivity detail = CommentsTest.open(Robolectric.buildActivity(MainActivity.class).setup().get(), 0, "7001");
        View poll = detail.findViewById(R.id.poll_block);
        // The item is fetched straight from the server, so the shown vote total can be compared
        // with what it holds.
        JSONObject served = new JSONObject(CommentsTest.post("aki_news_item", "aki_p_n_id=7001"));
        assertEquals(served.getString("total_votes"), StubServer.texts(poll).get(1));
        assertTrue(StubServer.texts(poll).containsAll(Arrays.asList("Bus", "Car", "Bicycle", "On foot")));
        // The sixth text of the block must read as a percentage with decimals and a count, for
        // example "25.00% (3)".
        assertTrue(StubServer.texts(poll).get(5).matches("\\d+\\.\\d+% \\(\\d+\\)"));

        // Cancel unmarks the option again.
        TextView car = poll.findViewById(72).findViewById(R.id.poll_title);
        poll.findViewById(72).performClick();
        // The tap marks the option in the primary colour before it opens the dialog; cancel puts
        // back the plain radio colour.
        assertEquals(ContextCompat.getColor(detail, R.color.colorPrimary), car.getCurrentTextColor());
        ShadowDialog.getLatestDialog().findViewById(R.id.poll_cancel).performClick();
        assertEquals(ContextCompat.getColor(detail, R.color.radio_text_color), car.getCurrentTextColor());

        vote(poll, 72);
        assertEquals("Thank you, your vote has been counted.", ShadowToast.getTextOfLatestToast());
        // The stub's stats hold votes by news id, then by user id, with the chosen option as the
        // value.
        JSONObject votes = new JSONObject(StubServer.get("stats")).getJSONObject("votes").getJSONObject("7001");
        assertEquals(72, votes.getInt(AkiApp.getInstance().getUserID()));

        // Voted: a second tap opens no dialog and sends no vote.
        Dialog voted = ShadowDialog.getLatestDialog();
        poll.findViewById(73).performClick();
        assertEquals(voted, ShadowDialog.getLatestDialog());
        votes = new JSONObject(StubServer.get("stats")).getJSONObject("votes").getJSONObject("7001");
        assertEquals(72, votes.getInt(AkiApp.getInstance().getUserID()));
    }

    @Test
    public void aGuestTappingAnOptionIsSentToSignIn() throws Exception {
        DetailViewActivity detail = CommentsTest.open(Robolectric.buildActivity(MainActivity.class).setup().get(), 0, "7001");
        detail.findViewById(R.id.poll_block).findViewById(71).performClick();
        assertEquals(detail.getString(R.string.not_authorised_to_poll), ShadowToast.getTextOfLatestToast());
        assertEquals(AuthActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVoteTheServerFailsClosesTheDialogWithItsMessage() throws Exception {
        CommentsTest.signIn("reader", "secret1");
        DetailViewActivity detail = CommentsTest.open(Robolectric.buildActivity(MainActivity.class).setup().get(), 0, "7001");
        // The vote runs while the server is made unavailable, and the toast is awaited inside that
        // block.
        try (AutoCloseable down = StubServer.unavailable()) {
            vote(detail.findViewById(R.id.poll_block), 71);
        }
        assertEquals(detail.getString(R.string.cannot_send_vote), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void vote(View poll, int option) throws Exception {
        // The reset lets the wait stop on this vote's toast rather than on an earlier one.
        ShadowToast.reset();
        poll.findViewById(option).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.poll_vote).performClick();
        StubServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
