/*
 * Signs in against the test server, then asks CommentService for an event's comments in three
 * ways: where some exist, where none exist, and with a bad token. The body is expected as a bare
 * list of comments, and an error answer is expected to keep its HTTP code and carry no body.
 */
package com.dalmeria.inevent.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.dalmeria.inevent.ServerTest;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.CommentService;
import com.dalmeria.inevent.service.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ServerAccessTest extends ServerTest {

    /**
     * Takes tokenID from the self object of the sign-in answer. A failed sign-in leaves body()
     * null, so this throws rather than returning a token.
     */
    private static String signIn(Context context, String username, String password) throws Exception {
        SignInService.Calls calls = NetworkHelper.getRetrofit(context).create(SignInService.Calls.class);
        Response<JsonResponse> response = calls.signIn("test", Constants.COMPANY_ID, username, password).execute();
        return response.body().self.get("tokenID").getAsString();
    }

    @Test
    public void theConverterUnwrapsTheEnvelopeAndLeavesErrorsAlone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String token = signIn(activity, "ana@dalmeria.example", "ana-admin");
        CommentService.Calls calls = NetworkHelper.getRetrofit(activity).create(CommentService.Calls.class);

        List<Comment> comments = calls.find(token, 1001, 20, 0, "all").execute().body();
        assertFalse(comments.isEmpty());
        assertFalse(comments.get(0).getText().isEmpty());

        List<Comment> none = calls.find(token, 1005, 20, 0, "all").execute().body();
        assertTrue(none.isEmpty());

        // Retrofit fills the body only for 2xx answers, so a 401 leaves body() null.
        Response<List<Comment>> unauthorized = calls.find("not-a-token", 1001, 20, 0, "all").execute();
        assertEquals(401, unauthorized.code());
        assertNull(unauthorized.body());
    }
}
