/*
 * Shows the sign-in screen and sends the user to MainActivity after one of three server logins:
 * email and password, a Google ID token, or a Facebook token. onCreate wires the views, builds the
 * Google and Facebook clients, checks Bluetooth and loads settings. It then either requests
 * permissions or restores saved credentials and may sign in automatically. Each login posts form
 * parameters with AsyncHttpClient, and a successful reply fills the shared DroneStatus singleton
 * before signIn_Skip opens MainActivity and finishes this screen. frameLoading is started before
 * each request and stopped in each callback branch, in onResume and in onActivityResult.
 */
package co.kr.welletia.petrone;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import co.kr.welletia.common.controller.AddressSetting;
import co.kr.welletia.common.controller.BattleItemManager;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.common.view.PetroneAlert;
import co.kr.welletia.common.view.ViewProgressIndicator;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own listener for three things: GoogleApiClient connection failures
 * (onConnectionFailed), clicks, of which only the Google button is registered, and EasyPermissions
 * results (onPermissionsGranted and onPermissionsDenied).
 */
public class login extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private static final String TAG = login.class.getName();

    /**
     * Requested and checked as one group: hasPermissions in onCreate is true only when every entry
     * is granted, and onPermissionsDenied asks for the whole list again rather than just the
     * denied ones.
     */
    final String[] perms = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO
    };

    /**
     * Shared loading overlay; onStartPorgress is called before every network request and
     * signIn_Skip, and onStopProgress in every failure branch and on resume, so a change to any
     * request path must keep that pairing.
     */
    ViewProgressIndicator frameLoading;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    // Google Sign In
    private static final int RC_SIGN_IN = 9001;
    private GoogleApiClient mGoogleApiClient;
    private GoogleSignInOptions gso;
    SignInButton googleButton;

    // Facebook Sign In
    CallbackManager callbackManager;
    LoginButton facebookButton;

    //PETRONE LOGIN
    EditText editLoginID, editLoginPassword;
    Button buttonLogin, buttonSkip, buttonRegister, buttonPassword, buttonAutosignin;

    /**
     * Used only with EasyPermissions, whose results come back through onRequestPermissionsResult
     * rather than onActivityResult, so it does not reach the RC_SIGN_IN check there.
     */
    private static final int RC_PERMISSION = 9001;

    /**
     * Opens MainActivity without calling finish, unlike signIn_Skip, so this screen stays on the
     * back stack when this path is taken.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            launchActivity();
        }
    };

    /**
     * Handles the Facebook button result. On success it asks the Graph API for the user's id and
     * email, and only a usable email moves on to onFacebookLogin; a cancel does nothing and an
     * error is only logged.
     */
    FacebookCallback<LoginResult> mFacebookLoginCallback = new FacebookCallback<LoginResult>() {

        // Set in onSuccess and read later by the asynchronous Graph callback, so it holds the
        // token of the most recent successful login.
        String facebookTocken;

        @Override
        public void onSuccess(LoginResult loginResult) {
            facebookTocken = loginResult.getAccessToken().getToken();

            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            Log.v("LoginActivity", response.toString());

                            String email = null;
                            String fid = null;
                            // Both fields are read in one try block with email first, so a profile
                            // that withholds the email leaves both values null and the login stops
                            // silently.
                            try {
                                email = object.getString("email");
                                fid = object.getString("id");
                            } catch (JSONException e) {

                            }

                            // Requires more than three characters; for example "a@b" (3) is
                            // ignored while "a@bc" (4) goes on to the server check.
                            if(email != null && email.length() > 3) {
                                onFacebookLogin(email, fid, facebookTocken);
                            }
                        }
                    });

            // Limits the Graph response to these fields; name is requested but only email and id
            // are read above.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email");
            request.setParameters(parameters);
            request.executeAsync();

        }

        // Cancelling leaves the screen as it is, with no alert and no change to the loading
        // overlay.
        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, "registerCallback:onError:" + error.getLocalizedMessage());
        }
    };

    /**
     * Handles the same sign-in id as the touch listener, but with no menu sound and no check that
     * the finger is still on the button.
     */
    public View.OnClickListener mLoginListener = new View.OnClickListener() {
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.button_signin: {
                    signIn_Petrone();
                }
                break;
            }

        }
    };

    /**
     * Makes an edit field's hovered state follow its keyboard focus, so a field is shown as active
     * while it has focus.
     */
    public View.OnFocusChangeListener mEditFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
            if(hasFocus)
            {
                view.setHovered(true);
            }
            else
            {
                view.setHovered(false);
            }
        }
    };

    /**
     * Stands in for click handling on the five text buttons: the press sets hovered, the release
     * clears it and acts only if it lands inside the view. Bounds are in view-local pixels; for a
     * 200-pixel-wide button a release at x=199 acts and one at x=200 or x=-1 does nothing.
     */
    public View.OnTouchListener mImageButtonTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {


            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);

                    // Only act when the touch is released inside the button bounds
                    if (event.getX() >= 0 && event.getY() >= 0 && (event.getX() < (v.getRight() - v.getLeft())) && (event.getY() < (v.getBottom() - v.getTop()))) {
                        // The sound plays for any release inside a button, before the switch, so
                        // it also plays for ids that fall to the default case.
                        PetroneSoundManager.getInstance().playMenu();

                        switch (v.getId()) {
                            case R.id.button_signin: {
                                signIn_Petrone();
                            }
                            break;

                            case R.id.button_skip: {
                                signIn_Skip();
                            }
                            break;

                            case R.id.button_register_now: {
                                onRegister();
                            }
                            break;

                            case R.id.button_forget_password: {
                                onPassword();
                            }
                            break;

                            // The selected state is flipped before changeAutoSignin runs because
                            // that method reads isSelected to decide whether to keep the password.
                            case R.id.button_autosignin: {
                                if (v.isSelected()) {
                                    v.setSelected(false);
                                } else {
                                    v.setSelected(true);
                                }
                                changeAutoSignin();
                            }
                            break;

                            default:
                                break;

                        }
                    }

                }
            }


            // Consumes every event, so the registered views never see a normal click; their
            // behaviour lives entirely in this listener.
            return true;
        }

    };


    /**
     * Only logs the key and passes it on, so default key handling, including Back, still applies.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.v("PETRONE", "KEYUP");
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shared by mCompletionListener; starts MainActivity without closing this activity.
     */
    private void launchActivity() {
        Intent myIntent = new Intent(this, MainActivity.class);
        startActivity(myIntent);
    }

    /**
     * Order matters here: views and listeners are bound first, then the Google, Firebase and
     * Facebook clients, then Bluetooth, then the singletons, and only after that can saved
     * credentials trigger onSignInPetrone, which needs the fields and frameLoading in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        googleButton = (SignInButton)findViewById(R.id.button_google_signin);
        googleButton.setSize(SignInButton.SIZE_STANDARD);
        googleButton.setOnClickListener(this);

        // requestIdToken with the server client id makes getIdToken return a token that
        // onGoogleLogin can post, and requestEmail makes getEmail return the address stored as
        // loginID.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends unresolved failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(this)
                .build();

        mAuth = FirebaseAuth.getInstance();
        // Only logs sign-in state changes; it is added in onStart and removed in onStop.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                }
            }
        };

        //----------------------------------------------------
        //Facebook Login Button
        callbackManager = CallbackManager.Factory.create();
        facebookButton = (LoginButton) findViewById(R.id.button_facebook_signin);
        facebookButton.setReadPermissions("public_profile");
        facebookButton.setReadPermissions("email");
        // Results reach mFacebookLoginCallback only when callbackManager.onActivityResult is
        // called, which onActivityResult does for every request code except RC_SIGN_IN.
        facebookButton.registerCallback(callbackManager, mFacebookLoginCallback);
        //----------------------------------------------------
        editLoginID = (EditText) findViewById(R.id.edit_login_id);
        editLoginPassword = (EditText) findViewById(R.id.edit_login_password);

        editLoginID.setOnFocusChangeListener(mEditFocusListener);
        editLoginPassword.setOnFocusChangeListener(mEditFocusListener);

        buttonLogin = (Button) findViewById(R.id.button_signin);
        buttonSkip = (Button) findViewById(R.id.button_skip);
        buttonRegister = (Button) findViewById(R.id.button_register_now);
        buttonPassword = (Button) findViewById(R.id.button_forget_password);
        buttonAutosignin = (Button) findViewById(R.id.button_autosignin);


        // These buttons get touch listeners rather than click listeners, so their actions run from
        // mImageButtonTouchListener on release.
        buttonLogin.setOnTouchListener(mImageButtonTouchListener);
        buttonSkip.setOnTouchListener(mImageButtonTouchListener);
        buttonRegister.setOnTouchListener(mImageButtonTouchListener);
        buttonPassword.setOnTouchListener(mImageButtonTouchListener);
        buttonAutosignin.setOnTouchListener(mImageButtonTouchListener);

        editLoginID.clearFocus();
        editLoginPassword.clearFocus();

        frameLoading = (ViewProgressIndicator) findViewById(R.id.connectingLayout);

        //BLE 지원 여부를 확인합니다.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth; the user is told, and the
        // screen keeps working for login.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "This device is not support bluetooth.", Toast.LENGTH_SHORT).show();
        } else {
            //BLE 가 지원된다며 블루투스 활성화를 해주세요
            if (!mBluetoothAdapter.isEnabled()) {
                Toast.makeText(this, "Please enable bluetooth option.", Toast.LENGTH_SHORT).show();
                // Opens the system enable dialog; its result comes back to onActivityResult with
                // request code 1, which takes the non-Google branch.
                enableBT();
            }
        }

        // Both singletons are set up here before any login path can run and fill DroneStatus or
        // open MainActivity.
        BattleItemManager.getInstance().initManager(this);
        SettingController.getInstance().LoadPreference(this.getApplicationContext(), this.getSharedPreferences("petrone_setting", MODE_PRIVATE));

        // Holds the saved email, the password (kept only when auto sign-in is selected) and the
        // auto sign-in flag, all written by changeAutoSignin and the sign-in callbacks.
        SharedPreferences loginInfo = getSharedPreferences("petrone_login", MODE_PRIVATE);

        // Request permissions first; once granted, restore the saved login and auto sign in
        if (!EasyPermissions.hasPermissions(this.getApplicationContext(), perms)) {
            // When permissions are missing, the saved fields are not restored in this run, and
            // onPermissionsGranted is empty, so auto sign-in can happen only on a later onCreate
            // after the grant.
            EasyPermissions.requestPermissions(this, getString(R.string.label_request_permission_title), RC_PERMISSION, perms);
        }
        else
        {
            // Missing keys fall back to "" and false, so a first launch shows empty fields with
            // auto sign-in off.
            editLoginID.setText(loginInfo.getString("login_email", ""));
            editLoginPassword.setText(loginInfo.getString("login_password", ""));
            buttonAutosignin.setSelected(loginInfo.getBoolean("login_autosignin", false));
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

                // Auto sign-in needs both saved fields longer than one character, the flag set and
                // Bluetooth on. It calls onSignInPetrone directly, skipping the five-character
                // checks in signIn_Petrone, so a saved 2-character email is still posted.
                if(editLoginID.getText().length()>1 && editLoginPassword.getText().length()>1 && buttonAutosignin.isSelected())
                {
                    onSignInPetrone();
                }
            }
            else {
                // With Bluetooth off, the user is asked to enable it and no automatic sign-in is
                // attempted, even with saved credentials.
                enableBT();
            }
        }


    }

    /**
     * Hands the raw result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
    }

    /**
     * Asks again with an empty rationale as long as no denied permission is marked "don't ask
     * again", so the prompt repeats until the user grants everything or denies one permanently.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        if (requestCode == RC_PERMISSION && !EasyPermissions.somePermissionPermanentlyDenied(this, list))
            EasyPermissions.requestPermissions(this, "", RC_PERMISSION, perms);
    }

    /**
     * Does nothing when there is no adapter or Bluetooth is already on, so it is safe to call from
     * both branches of onCreate.
     */
    public void enableBT() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            int REQUEST_ENABLE_BT = 1;
            startActivityForResult(intentBtEnabled, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Only the Google button uses this activity as its click listener; the other buttons are
     * handled by the touch listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_google_signin:
                signIn_google();
                break;
        }
    }

    /**
     * Writes the email always, the password only when auto sign-in is selected (otherwise ""), and
     * the flag itself. commit is synchronous, so the values are on disk before the next read.
     */
    protected void changeAutoSignin() {

        SharedPreferences loginInfo = getSharedPreferences("petrone_login", MODE_PRIVATE);
        SharedPreferences.Editor editor = loginInfo.edit();

        editor.putString("login_email", editLoginID.getText().toString());
        editor.putString("login_password", buttonAutosignin.isSelected() ? editLoginPassword.getText().toString() : "");
        editor.putBoolean("login_autosignin", buttonAutosignin.isSelected());

        editor.commit();

    }

    /**
     * Common exit for every successful login as well as the skip button; finish removes this
     * screen so Back from MainActivity does not return to it.
     */
    private void signIn_Skip() {


        frameLoading.onStartPorgress();
        Intent myIntent = new Intent(this, MainActivity.class);
        startActivity(myIntent);
        finish();

    }

    /**
     * Clears any overlay left from signIn_Skip or an unfinished request when the user comes back
     * to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        frameLoading.onStopProgress();
    }

    /**
     * Pairs with addAuthStateListener in onStart, so the listener is registered only while the
     * activity is visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    private void signIn_Petrone() {

        if (editLoginID.getText().toString() == null || editLoginID.getText().toString().length() < 5) {
            PetroneAlert alert = new PetroneAlert(this.getBaseContext());
            addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            alert.setMessage(R.string.insert_email);
            return;
        }

        if (editLoginPassword.getText().toString() == null || editLoginPassword.getText().toString().length() < 5) {
            PetroneAlert alert = new PetroneAlert(this.getBaseContext());
            addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            alert.setMessage(R.string.insert_password);
            return;
        }

        onSignInPetrone();
    }

    /**
     * The chosen account comes back in onActivityResult under RC_SIGN_IN.
     */
    private void signIn_google() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Google results go to handleSignInResult. Every other code, including Bluetooth enable (1)
     * and the Facebook login screen, disconnects the Google client and is passed to
     * callbackManager. The overlay is stopped either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            mGoogleApiClient.disconnect();
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        frameLoading.onStopProgress();
    }

    /**
     * On success the Google email becomes DroneStatus.loginID before the ID token is posted by
     * onGoogleLogin; the welcome toast is shown right away, without waiting for the server reply.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult: " + result.isSuccess());
        frameLoading.onStopProgress();
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            DroneStatus.getInstance().loginID = acct.getEmail();
            onGoogleLogin(acct.getIdToken());
            Log.d(TAG, "handleSignInResult: " + acct.getDisplayName() + " / " + acct.getEmail());
            Toast.makeText(getBaseContext(), "Welcome " + acct.getDisplayName(), Toast.LENGTH_LONG).show();

        } else {
            PetroneAlert alert = new PetroneAlert(this.getBaseContext());
            addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            alert.setMessage(R.string.messageFailGoogle);
        }
    }

    /**
     * Revokes the app's Google grant for the current account; the result callback does nothing.
     */
    private void revokeAccess() {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                    }
                });
    }

    /**
     * Called by the auto-managed GoogleApiClient when it cannot connect; the user only sees a
     * toast.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(getBaseContext(), "Google sign in failed.", Toast.LENGTH_LONG).show();
    }

    public void onClickLogin(String userid, String password) {
    }


    /**
     * Opens sign-up without finishing, so Back returns to this login screen.
     */
    public void onRegister() {
        Intent myIntent = new Intent(this, SignupActivity.class);
        startActivity(myIntent);
    }

    /**
     * Opens password reset without finishing, so Back returns to this login screen.
     */
    public void onPassword() {
        Intent myIntent = new Intent(this, ResetActivity.class);
        startActivity(myIntent);
    }

    /**
     * Posts the Google ID token with auth_type "P" and sign_type "G" to the address returned by
     * AddressSetting.map. A nonzero "result" counts as success and fills DroneStatus; zero shows
     * the password-failure alert.
     */
    public void onGoogleLogin(String token) {
        RequestParams params = new RequestParams();
        params.put("auth_type","P");
        params.put("sign_type","G");
        params.put("idtoken", token);

        frameLoading.onStartPorgress();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(AddressSetting.map("http://203.0.113.10:8000/auth/petrone/google"), params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { //페이지 정보를 정상적으로 읽은 경우 호출되는 메소드.
                // The body is decoded with the platform default charset.
                String strJson = new String(responseBody);

                try {

                    JSONObject obj = new JSONObject(strJson);

                    // A missing "result" or other field throws JSONException, and the catch shows
                    // the raw response text as the alert message.
                    if (obj.getInt("result") != 0) {
                        DroneStatus.getInstance().uid=obj.getInt("uid");

                        DroneStatus.getInstance().nickname = obj.getString("nickname");
                        // Takes whatever is in the password field, which is usually empty on the
                        // Google path.
                        DroneStatus.getInstance().password = editLoginPassword.getText().toString();

                        // If a key is missing partway through, DroneStatus keeps the fields
                        // already set and the catch block handles the rest.
                        DroneStatus.getInstance().parseBattleInfo(obj.getJSONObject("battle"));
                        DroneStatus.getInstance().parseUserInfo(obj.getJSONObject("userinfo"));
                        DroneStatus.getInstance().onlineFlightTime = obj.getDouble("flight");
                        DroneStatus.getInstance().onlineDriveTime = obj.getDouble("drive");

                        SharedPreferences loginInfo = getSharedPreferences("petrone_login", MODE_PRIVATE);
                        SharedPreferences.Editor editor = loginInfo.edit();
                        signIn_Skip();

                    } else {
                        PetroneAlert alert = new PetroneAlert(getBaseContext());
                        addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        alert.setMessage(R.string.messageFailPassword);
                        frameLoading.onStopProgress();
                    }

                } catch (JSONException e) {
                    PetroneAlert alert = new PetroneAlert(getBaseContext());
                    addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    alert.setMessage(strJson);
                    frameLoading.onStopProgress();
                }
            }

            // Called on network errors and non-2xx replies; every such case shows the same Wi-Fi
            // failure message.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { //페이지를 읽지 못한 경우 호출 되는 메소드.

                PetroneAlert alert = new PetroneAlert(getBaseContext());
                addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                alert.setMessage(R.string.messageFailWIFI);
                frameLoading.onStopProgress();

            }
        });
    }

    /**
     * First of two Facebook steps: posts the email, Facebook id and token for verification and
     * sets loginID first so onSignInFacebook can read it. Success here means "result" equals 1,
     * unlike the nonzero test in the other handlers.
     */
    public void onFacebookLogin(String email, String facebookid, String token) {
        RequestParams params = new RequestParams();
        params.put("type", "android");
        params.put("email", email);
        params.put("fid", facebookid);
        params.put("idtoken", token);
        DroneStatus.getInstance().loginID = email;
        frameLoading.onStartPorgress();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(AddressSetting.map("http://login.example/Petrone/facebook_verification.php"), params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strJson = new String(responseBody);
                Log.d("JSON Parse to : ", strJson);

                try {
                    JSONObject object = new JSONObject(strJson);
                    if(object.getInt("result") != 1) {
                        PetroneAlert alert = new PetroneAlert(getBaseContext());
                        addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        // On rejection the server's own "message" is shown, and the Facebook
                        // session is logged out so the button offers login again.
                        alert.setMessage(object.getString("message"));

                        LoginManager.getInstance().logOut();
                        frameLoading.onStopProgress();
                    }
                    else
                    {
                        // onSignInFacebook starts the overlay and returns at once, so the
                        // onStopProgress that follows runs while the second request is still in
                        // flight.
                        onSignInFacebook();
                        frameLoading.onStopProgress();
                    }

                } catch (JSONException e) {
                    // A malformed verification reply is only logged; the user sees no alert.
                    e.printStackTrace();
                    frameLoading.onStopProgress();
                }
            }

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                PetroneAlert alert = new PetroneAlert(getBaseContext());
                addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                alert.setMessage(R.string.messageFailWIFI);
                frameLoading.onStopProgress();
            }
        });
    }
    /**
     * Second Facebook step: signs in with auth_type "P", sign_type "F" and the email stored by
     * onFacebookLogin. A nonzero "result" fills DroneStatus as in the other paths.
     */
    public void onSignInFacebook() {
        RequestParams params = new RequestParams();
        params.put("type", "facebook");
        params.put("auth_type", "P");
        params.put("sign_type","F");
        params.put("email", DroneStatus.getInstance().loginID);

        frameLoading.onStartPorgress();
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(AddressSetting.map("http://203.0.113.10:8000/auth/petrone/facebook"), params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { //페이지 정보를 정상적으로 읽은 경우 호출되는 메소드.
                String strJson = new String(responseBody);

                try {

                    JSONObject obj = new JSONObject(strJson);

                    if (obj.getInt("result") != 0) {

                        DroneStatus.getInstance().uid=obj.getInt("uid");

                        DroneStatus.getInstance().nickname = obj.getString("nickname");
                        DroneStatus.getInstance().password = editLoginPassword.getText().toString();

                        DroneStatus.getInstance().parseBattleInfo(obj.getJSONObject("battle"));
                        DroneStatus.getInstance().parseUserInfo(obj.getJSONObject("userinfo"));
                        DroneStatus.getInstance().onlineFlightTime = obj.getDouble("flight");
                        DroneStatus.getInstance().onlineDriveTime = obj.getDouble("drive");

                        SharedPreferences loginInfo = getSharedPreferences("petrone_login", MODE_PRIVATE);
                        SharedPreferences.Editor editor = loginInfo.edit();

                        // Saves the current contents of the email and password fields, not the
                        // Facebook email, and leaves login_autosignin unchanged.
                        editor.putString("login_email", editLoginID.getText().toString());
                        editor.putString("login_password", buttonAutosignin.isSelected() ? editLoginPassword.getText().toString() : "");

                        editor.commit();

                        signIn_Skip();

                    } else {
                        PetroneAlert alert = new PetroneAlert(getBaseContext());
                        addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        alert.setMessage(R.string.messageFailPassword);
                        frameLoading.onStopProgress();
                    }

                } catch (JSONException e) {
                    PetroneAlert alert = new PetroneAlert(getBaseContext());
                    addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    alert.setMessage(strJson);
                    frameLoading.onStopProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { //페이지를 읽지 못한 경우 호출 되는 메소드.

                PetroneAlert alert = new PetroneAlert(getBaseContext());
                addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                alert.setMessage(R.string.messageFailWIFI);
                frameLoading.onStopProgress();

            }
        });
    }
    /**
     * Posts the typed email and password with auth_type "P" and sign_type "P", following
     * redirects. It is reached from signIn_Petrone after validation and from onCreate for auto
     * sign-in without it.
     */
    public void onSignInPetrone() {
        RequestParams params = new RequestParams();
        params.put("auth_type","P");
        params.put("sign_type","P");
        params.put("email", editLoginID.getText().toString());
        params.put("password", editLoginPassword.getText().toString());

        frameLoading.onStartPorgress();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);
        client.post(AddressSetting.map("http://203.0.113.10:8000/auth/petrone/signin"), params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { //페이지 정보를 정상적으로 읽은 경우 호출되는 메소드.
                String strJson = new String(responseBody);

                // A body under two characters cannot be a JSON object, since "{}" is the shortest,
                // so an empty or one-character reply counts as a rejected login.
                if(strJson == null || strJson.length() <2) {
                    PetroneAlert alert = new PetroneAlert(getBaseContext());
                    addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    alert.setMessage(R.string.messageFailPassword);
                    frameLoading.onStopProgress();
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(strJson);

                    if (obj.getInt("result") != 0) {

                        // loginID is set only after the server accepts, so a failed attempt leaves
                        // the previous value in DroneStatus.
                        DroneStatus.getInstance().loginID = editLoginID.getText().toString();
                        DroneStatus.getInstance().uid=obj.getInt("uid");
                        DroneStatus.getInstance().nickname = obj.getString("nickname");
                        DroneStatus.getInstance().password = editLoginPassword.getText().toString();

                        DroneStatus.getInstance().parseBattleInfo(obj.getJSONObject("battle"));
                        DroneStatus.getInstance().parseUserInfo(obj.getJSONObject("userinfo"));
                        DroneStatus.getInstance().onlineFlightTime = obj.getDouble("flight");
                        DroneStatus.getInstance().onlineDriveTime = obj.getDouble("drive");

                        SharedPreferences loginInfo = getSharedPreferences("petrone_login", MODE_PRIVATE);
                        SharedPreferences.Editor editor = loginInfo.edit();

                        // Saves the same keys as changeAutoSignin, so a successful login
                        // overwrites what auto sign-in will restore next time.
                        editor.putString("login_email", editLoginID.getText().toString());
                        editor.putString("login_password", buttonAutosignin.isSelected() ? editLoginPassword.getText().toString() : "");
                        editor.putBoolean("login_autosignin", buttonAutosignin.isSelected());

                        editor.commit();

                        signIn_Skip();

                    } else {
                        PetroneAlert alert = new PetroneAlert(getBaseContext());
                        addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        alert.setMessage(R.string.messageFailPassword);
                        frameLoading.onStopProgress();
                    }

                } catch (JSONException e) {
                    PetroneAlert alert = new PetroneAlert(getBaseContext());
                    addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    alert.setMessage(strJson);
                    frameLoading.onStopProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { //페이지를 읽지 못한 경우 호출 되는 메소드.

                PetroneAlert alert = new PetroneAlert(getBaseContext());
                addContentView(alert, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                alert.setMessage(R.string.messageFailWIFI);
                frameLoading.onStopProgress();

            }
        });
    }

    /**
     * Registers the Firebase listener and logs out of Facebook on every start, so each visit to
     * this screen begins with no Facebook session.
     */
    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
        LoginManager.getInstance().logOut();
    }
}
