/*
 * Each of the two buttons starts an AsyncTask. The task checks connectivity, GETs one services.php
 * call, parses the XML answer with a SAX handler, and hands its result to onPostExecute on the UI
 * thread. On success, the login writes the answer into Main.preferences, reloads Main's static
 * fields from there, flags the four lists for a reload and copies the account to the widget. Any
 * failure returns null, which opens a dialog whose Retry button starts a new task with the same
 * input. setBusy disables both buttons while a task runs.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.parser.LoginXmlHandler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Settings screen opened from the More tab. It logs in to an existing account (service=login) and
 * restores the shows hidden from the top lists (service=restore_hidden).
 */
public class Settings extends Fragment {

    /**
     * Kept only so onActivityCreated can clear its selected state. Null skips that step.
     */
    private View selectedView;

    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private Button restoreButton;
    private TextView loginStatus;
    private ProgressBar progressBar;

    /**
     * Fragments need a public no-argument constructor so the framework can create them again.
     */
    public Settings() {
    }

    /**
     * The More row that opened this screen. It is un-selected once the screen has loaded.
     */
    public void setSelectedView(View view) {
        this.selectedView = view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view fields are looked up here, after the view exists. setBusy and both tasks'
        // callbacks use them, and the buttons that start the tasks are wired up only below.
        usernameField = (EditText) getView().findViewById(R.id.settingsUsername);
        passwordField = (EditText) getView().findViewById(R.id.settingsPassword);
        loginButton = (Button) getView().findViewById(R.id.settingsLoginButton);
        restoreButton = (Button) getView().findViewById(R.id.settingsRestoreButton);
        loginStatus = (TextView) getView().findViewById(R.id.settingsLoginStatus);
        progressBar = (ProgressBar) getView().findViewById(R.id.settingsProgress);

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The username is trimmed, but the password is sent exactly as typed.
                String username = usernameField.getText().toString().trim();
                String password = passwordField.getText().toString();

                // An empty field stops the click here, so no request is made.
                if (username.length() == 0 || password.length() == 0) {
                    Toast.makeText(getActivity(), "Please enter your username and password.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Closes the soft keyboard before the request starts. If the service is missing,
                // this step is skipped.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                // These become args[0] and args[1] in LoginTask.doInBackground.
                new LoginTask().execute(username, password);
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                new RestoreHiddenTask().execute();
            }
        });

        Main.trackScreen("Settings Screen", getActivity().getBaseContext());

        if (selectedView != null)
            selectedView.setSelected(false);
    }

    private void setBusy(boolean busy) {
        // A task can finish after the screen's view is gone. This check keeps the busy state from
        // being applied to a view that no longer exists.
        if (getView() == null)
            return;
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!busy);
        restoreButton.setEnabled(!busy);
    }

    private static String encode(String value) throws IOException {
        // String.valueOf turns a null into the text "null" instead of throwing, so a missing
        // account value is still sent as a parameter.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * GETs the url and returns the body with its lines joined without separators, or null when
     * the server does not answer 200.
     */
    private static String fetch(String url) throws IOException {
        // A new client is made for each call, and no state is kept between requests.
        HttpClient httpclient = new DefaultHttpClient();
        BasicHttpContext localContext = new BasicHttpContext();
        HttpGet httpget = new HttpGet(url);

        HttpResponse response = httpclient.execute(httpget, localContext);
        // Any status other than 200 gives null, which both tasks treat as a failure.
        if (response.getStatusLine().getStatusCode() != 200)
            return null;
        HttpEntity entity = response.getEntity();
        if (entity == null)
            return null;

        BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
        String xml = "";
        String inputLine;
        // readLine strips line breaks, so the response is joined into one line before parsing.
        while ((inputLine = in.readLine()) != null)
            xml += inputLine;
        in.close();
        return xml;
    }

    /**
     * Parsing is synchronous, so the handler holds its result as soon as this returns. Callers
     * read the result from the handler, not from a return value.
     */
    private static void parse(String xml, DefaultHandler handler) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        xr.setContentHandler(handler);

        InputSource inSource = new InputSource();
        inSource.setCharacterStream(new StringReader(xml));
        xr.parse(inSource);
    }

    /**
     * Login answer keys and the preference keys Main restores its fields from (named like the
     * fields). Keys the answer lacks leave their field unchanged.
     */
    private static final String[][] STRING_KEYS = {{"user_id", "user_id"}, {"hash_key", "hash_key"},
            {"myshows", "myShows"}, {"hide_specials", "hideSpecials"}, {"onlyActive", "onlyActive"}};
    /**
     * Same pairing as STRING_KEYS, but the values are parsed as ints. For example, calendardays "
     * 7 " is trimmed and stored as 7 under "calendarDays".
     */
    private static final String[][] INT_KEYS = {{"offset", "offset"}, {"calendardays", "calendarDays"},
            {"calendar_sunday", "calendarSunday"}, {"display_channel", "showChannel"}, {"show_hour", "showhour"}};

    /**
     * Stores the login answer in Main.preferences and has Main load its fields from there.
     */
    private static void applyLogin(Map<String, String> data) {
        // For example, an answer with myshows " 1 " leads to putString("myShows", "1"). A key
        // missing from the answer keeps its stored value.
        SharedPreferences.Editor editor = Main.preferences.edit();
        for (String[] key : STRING_KEYS) {
            if (data.get(key[0]) != null)
                editor.putString(key[1], data.get(key[0]).trim());
        }
        for (String[] key : INT_KEYS) {
            if (data.get(key[0]) != null)
                editor.putInt(key[1], Integer.parseInt(data.get(key[0]).trim()));
        }
        // apply updates the in-memory preferences at once and writes to disk later, so the
        // loadSettings call just below already sees the new values.
        editor.apply();
        // This must come after apply, because Main's fields are read back from the preferences and
        // not from the answer map.
        Main.loadSettings();
    }

    /**
     * True as soon as any network reports CONNECTED.
     */
    private boolean isOnline() {
        // Called from the worker thread. Once the fragment is detached there is no activity, and
        // this counts as offline.
        if (getActivity() == null)
            return false;

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        if (netInfo != null) {
            for (NetworkInfo ni : netInfo) {
                // The first network found in the CONNECTED state is enough. Other states, such as
                // CONNECTING, are not counted.
                if (ni.getState() == NetworkInfo.State.CONNECTED)
                    return true;
            }
        }
        return false;
    }

    /**
     * The "Attention" dialog with Retry and Cancel. Retry runs the given action again.
     */
    private void showNetworkError(Context context, final Runnable retry) {
        if (context == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Attention")
                .setMessage(R.string.alert)
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry does nothing once the screen's view is gone, so no new task starts
                        // for a closed screen.
                        if (getView() != null)
                            retry.run();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle("Attention");
        alert.show();
    }

    /**
     * Arguments are username and password. The result is the login map, or null when offline or
     * when the fetch, the parse or the answer failed, which brings up the network-error dialog.
     */
    private class LoginTask extends AsyncTask<String, Void, Map<String, String>> {

        /**
         * Kept from doInBackground so onPostExecute can show the username and can build a retry
         * with the same credentials.
         */
        private String username;
        private String password;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, and hides any status left over from an
            // earlier attempt.
            setBusy(true);
            loginStatus.setVisibility(View.GONE);
        }

        @Override
        protected Map<String, String> doInBackground(String... args) {
            username = args[0];
            password = args[1];

            // Offline returns null at once, and onPostExecute then shows the network dialog.
            if (!isOnline())
                return null;

            try {
                // The current device account's user_id and hash_key are sent along with the
                // credentials. A successful answer may replace them through applyLogin.
                String xml = fetch(Main.ishttps + "://tvtracker.example/api/android/v45/services.php?service=login&username="
                        + encode(username) + "&password=" + encode(password)
                        + "&user_id=" + encode(Main.user_id) + "&hash_key=" + encode(Main.hash_key));
                if (xml == null)
                    return null;

                LoginXmlHandler handler = new LoginXmlHandler();
                parse(xml, handler);

                Map<String, String> data = handler.getLoginData();
                if (data == null)
                    return null;

                // A server error is returned as it is. onPostExecute shows its text, and the
                // preferences are left untouched.
                if (data.containsKey("error"))
                    return data;

                // "1" sets premium and any other value clears it. With no ispremium key, the
                // stored flag is left as it was. This is done on the worker thread.
                if (data.get("ispremium") != null)
                    Main.setIsPremium(data.get("ispremium").trim().equals("1"));

                return data;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any caught exception ends here. The null result leads to the network dialog.
            return null;
        }

        @Override
        protected void onPostExecute(Map<String, String> data) {

            // The success work runs before the view check below, so the new account is saved even
            // if the screen closed during the request.
            if (data != null && !data.containsKey("error")) {
                // The account is applied even if the screen was closed meanwhile.
                applyLogin(data);

                // Each list reloads with the new account the next time it is checked.
                MyShowsList.needsRefresh = true;
                RecentList.needsRefresh = true;
                NextList.needsRefresh = true;
                StuffToWatchList.needsRefresh = true;

                // The widget copy needs a context, so it is skipped when the fragment has no
                // activity any more.
                if (getActivity() != null)
                    Main.updateWidgetPrefs(getActivity().getBaseContext());
            }

            // Everything after this touches the view.
            if (getActivity() == null || getView() == null)
                return;

            setBusy(false);

            if (data == null) {
                // Copied into final locals so the Runnable can build a new LoginTask with the same
                // input.
                final String retryUsername = username;
                final String retryPassword = password;
                showNetworkError(getActivity(), new Runnable() {
                    public void run() {
                        new LoginTask().execute(retryUsername, retryPassword);
                    }
                });
                return;
            }

            if (data.containsKey("error")) {
                String error = data.get("error");
                // A null or blank message falls back to generic text. For example, an error of ""
                // shows "Login failed.", while "Wrong password" is shown as it is.
                loginStatus.setText(error == null || error.trim().length() == 0 ? "Login failed." : error);
                loginStatus.setVisibility(View.VISIBLE);
                return;
            }

            // The password field is cleared on success only. After a failure it keeps the text so
            // the user can correct it.
            passwordField.setText("");
            loginStatus.setText("You are logged in as " + username + ".");
            loginStatus.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), "Logged in", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads <results><restored>N</restored></results>.
     */
    private static class RestoredXmlHandler extends DefaultHandler {
        /**
         * Emptied at each element start, so it collects only the text that follows. For example,
         * <results><restored>5</restored></results> is emptied at results and again at restored,
         * collects "5", and stores "5" when restored ends.
         */
        private final StringBuffer tempValue = new StringBuffer();
        private String restored;

        public String getRestored() {
            return restored;
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            tempValue.setLength(0);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equalsIgnoreCase("restored")) {
                restored = tempValue.toString().trim();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            tempValue.append(ch, start, length);
        }
    }

    /**
     * Asks the server to un-hide every show hidden from the top lists. The result is the number
     * of restored shows, or null on any failure.
     */
    private class RestoreHiddenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            setBusy(true);
        }

        @Override
        protected String doInBackground(Void... args) {
            // Offline returns null at once, and onPostExecute then shows the network dialog.
            if (!isOnline())
                return null;

            try {
                String xml = fetch(Main.ishttps + "://tvtracker.example/api/android/v45/services.php?service=restore_hidden&user_id="
                        + encode(Main.user_id) + "&hash_key=" + encode(Main.hash_key));
                if (xml == null)
                    return null;

                RestoredXmlHandler handler = new RestoredXmlHandler();
                parse(xml, handler);

                String restored = handler.getRestored();
                if (restored == null)
                    return null;
                // This only checks that the text is a whole number. Any other text throws
                // NumberFormatException, which is caught below and returns null.
                Integer.parseInt(restored);
                return restored;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String restored) {
            // Unlike a login, a restore result needs no saving, so nothing is done once the view
            // is gone.
            if (getActivity() == null || getView() == null)
                return;

            setBusy(false);

            if (restored == null) {
                showNetworkError(getActivity(), new Runnable() {
                    public void run() {
                        new RestoreHiddenTask().execute();
                    }
                });
                return;
            }

            // "1" reads "1 show restored" and any other count, such as "0" or "3", reads "3 shows
            // restored".
            Toast.makeText(getActivity(), restored + (restored.equals("1") ? " show restored" : " shows restored"), Toast.LENGTH_SHORT).show();
        }
    }
}
