package com.solrodor.testsupport;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.solrodor.devices.DeviceManager;
import com.solrodor.devices.FitbitManager;
import com.solrodor.devices.GoogleFitApiStepTracker;
import com.solrodor.devices.PhoneStepTracker;
import com.solrodor.model.ModelManager;
import com.solrodor.model.User;
import com.solrodor.model.rest.RestModel;
import com.solrodor.services.WebsocketService;
import com.solrodor.services.user.UserService;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import standin.backend.BackendServer;

/**
 * Base of the app's tests: MyApp starts as the manifest says, the backend stand-in listens on the
 * port that heka.backend names (set by the build), and the app's singletons are dropped after each
 * test, since Robolectric makes a new application and database for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String PASSWORD = "secret123";

    private static BackendServer backend;

    protected static synchronized BackendServer backend() {
        if (backend == null) {
            String address = System.getProperty("heka.backend");
            backend = new BackendServer(Integer.parseInt(address.substring(address.indexOf(':') + 1))).start();
        }
        return backend;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, letting REST calls finish on their threads.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Registers a new participant through UserService, which also activates them for the event
     * (the bundled one unless told), as the registration screen does. The backend lives as long as
     * the test run, so each test uses its own e-mail addresses.
     */
    protected static User register(String email, String nickName) {
        return register(email, nickName, "CITYWALK");
    }

    protected static User register(String email, String nickName, String activationCode) {
        backend();
        User user = new User();
        user.setEmail(email);
        user.setNickName(nickName);
        user.setGroup("Blue Team");
        user.setPassword(PASSWORD);
        user.setPasswordConfirmation(PASSWORD);
        UserService service = new UserService(app());
        RecordingDelegate delegate = new RecordingDelegate();
        service.setServiceDelegate(delegate);
        service.registerUser(user, activationCode);
        waitFor(delegate::done);
        assertNull(delegate.failure);
        return service.getCurrentUser();
    }

    /**
     * Runs a Retrofit call and waits for its answer; the failure is returned when it fails.
     */
    protected static <T> Answer<T> call(Consumer<Callback<T>> request) {
        Answer<T> answer = new Answer<>();
        request.accept(answer);
        waitFor(() -> answer.done);
        return answer;
    }

    public static class Answer<T> implements Callback<T> {
        public T body;
        public RetrofitError error;
        boolean done;

        @Override
        public void success(T body, Response response) {
            this.body = body;
            done = true;
        }

        @Override
        public void failure(RetrofitError error) {
            this.error = error;
            done = true;
        }
    }

    @After
    public void dropSingletons() throws Exception {
        // A screen left open keeps its websocket, which would take the next tests' messages
        WebsocketService socket = (WebsocketService) get(WebsocketService.class, "ourInstance");
        Field ws = WebsocketService.class.getDeclaredField("ws");
        ws.setAccessible(true);
        if (socket != null && ws.get(socket) != null) {
            socket.disconnect();
        }
        ModelManager manager = (ModelManager) get(ModelManager.class, "ourInstance");
        if (manager != null) {
            manager.getModel().close();
        }
        set(ModelManager.class, "ourInstance", null);
        set(WebsocketService.class, "ourInstance", null);
        set(RestModel.class, "cookieManager", null);
        CookieHandler.setDefault(null);
        set(FitbitManager.class, "ourInstance", null);
        set(PhoneStepTracker.class, "ourInstance", null);
        set(GoogleFitApiStepTracker.class, "ourInstance", null);
        // FileProvider keeps the folders of the first application it served
        ((Map<?, ?>) get(FileProvider.class, "sCache")).clear();
        // DeviceManager's one instance can't be replaced: it forgets its screen and its tracker
        DeviceManager devices = (DeviceManager) get(DeviceManager.class, "ourInstance");
        devices.cancel();
        for (String name : new String[]{"context", "active", "central"}) {
            Field field = DeviceManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(devices, null);
        }
    }

    protected static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
