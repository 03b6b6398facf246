/*
 * Builds a Retrofit RestAdapter on a TestBackend endpoint. Each test checks that a
 * RetrofitWebService call posts its form fields to the expected PHP path and hands the raw reply
 * body to the callback.
 */
package com.calrorex.blazeminds.inventory.resources.retrofit;

import static org.junit.Assert.assertEquals;

import com.calrorex.blazeminds.inventory.webservice_url.TestBackend;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class RetrofitWebServiceTest {
    private TestBackend backend;
    /**
     * A one-element array lets the anonymous callback store the response in a final field.
     */
    private final Response[] received = new Response[1];
    private final Callback<Response> callback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            received[0] = response;
        }

        @Override
        public void failure(RetrofitError error) {
            // Rethrows the RetrofitError instead of recording it, so a failed request does not
            // leave received empty without a sign.
            throw error;
        }
    };

    private RetrofitWebService service(String reply) throws Exception {
        backend = new TestBackend(reply);
        return new RestAdapter.Builder().setEndpoint(backend.endpoint()).build().create(RetrofitWebService.class);
    }

    private String receivedBody() throws Exception {
        TestBackend.idleUntil(() -> received[0] != null);
        // Reads only the first line, which is enough because each test's reply is one-line JSON.
        return new BufferedReader(new InputStreamReader(received[0].getBody().in())).readLine();
    }

    @After
    public void stop() {
        // Frees the server's port after each test. backend is only set by service(), so every test
        // must call service.
        backend.stop();
    }

    @Test
    public void signInPostsTheCredentialsToCheckUser() throws Exception {
        service("{\"success\":\"1\",\"id\":\"7\"}").sign_in("ali", "secret", "3569", callback);

        assertEquals("{\"success\":\"1\",\"id\":\"7\"}", receivedBody());
        // posted holds the path, "?", and the decoded form body, so the fields appear in the order
        // the interface method sends them.
        assertEquals("/larkana/check_user.php?user=ali&pass=secret&imei=3569", backend.posted.get(0));
    }

    @Test
    public void syncAllDataPostsTheEmployeeToSyncAllDataChk() throws Exception {
        service("{\"success\":\"0\"}").sync_alldata("7", callback);

        assertEquals("{\"success\":\"0\"}", receivedBody());
        assertEquals("/larkana/sync_all_data_chk.php?emp_id=7", backend.posted.get(0));
    }
}
