/*
 * Builds a country picker from a bundled JSON list and keeps the chosen country code in
 * currentLocale, which starts as "KR". initView parses the raw resource into countryList, then
 * adds one CellLocale row for each pair of countries and registers this view as each row's
 * listener. Picking a country calls selectLocale, which stores the code, hides the list frame and
 * shows the matching name. The touch listener opens or closes the list, and sends cancel or the
 * chosen code to the iPetroneSignupListener, which must be set before cancel or OK is pressed.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewSelectLocale extends FrameLayout implements iPetroneSelectLocaleListener {

    /**
     * Used without null checks by cancel and OK, so SetPetroneSignupListener must be called first.
     */
    protected iPetroneSignupListener listener;

    LinearLayout countryLayout;

    TextView txtCountryName;
    FrameLayout frameLocale;
    /**
     * Compared with each country's code both when the rows are built and in selectLocale; OK
     * passes this value on.
     */
    String currentLocale = "KR";


    /**
     * One map per country with "name" and "code" keys, in file order; rows and lookups both index
     * into it.
     */
    ArrayList<HashMap<String, String>> countryList;

    public ViewSelectLocale(Context context) {
        super(context);
        initView();
    }

    public ViewSelectLocale(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewSelectLocale(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    /**
     * Acts on a release inside the button bounds and returns true to consume every event it
     * receives.
     */
    private OnTouchListener mButtonTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);

                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
                        switch (v.getId()) {
                            case R.id.btn_locale_search:
                                PetroneSoundManager.getInstance().playMenu();
                                // frameLocale is the overlay that holds the country list; search
                                // shows it and close hides it.
                                frameLocale.setVisibility(View.VISIBLE);
                                break;

                            case R.id.btn_locale_close:
                                PetroneSoundManager.getInstance().playCancel();
                                frameLocale.setVisibility(View.INVISIBLE);
                                break;

                            case R.id.btn_locale_cancel:
                                PetroneSoundManager.getInstance().playCancel();
                                // Tells the signup listener to close and also hides the list.
                                listener.closeSignup();
                                // cancel also closes the locale list
                                PetroneSoundManager.getInstance().playCancel();
                                frameLocale.setVisibility(View.INVISIBLE);
                                break;

                            case R.id.btn_locale_ok:
                                PetroneSoundManager.getInstance().playOK();
                                // Hands over whatever code is current, which is "KR" if nothing
                                // has been picked.
                                listener.checkLocale( currentLocale );
                                break;
                        }
                    }
                }
            }
            return true;
        }
    };


    private void initView() {
        // 구성되는 View의 Layout을 설정한다.
        inflate(getContext(), R.layout.view_locale_list, this);
        countryLayout = (LinearLayout)findViewById(R.id.layout_locale_list);

        countryList = new ArrayList<HashMap<String, String>>();

        try {
            // loadJSONFromAsset returns null when the raw resource cannot be read.
            JSONObject obj = new JSONObject( loadJSONFromAsset( getContext() ) );
            // The resource is expected to be an object with a "country" array of entries that have
            // "name" and "code".
            JSONArray m_jArry = obj.getJSONArray("country");
            HashMap<String, String> m_li;

            for (int i = 0 ; i < m_jArry.length() ; i++)
            {
                JSONObject jo_inside = m_jArry.getJSONObject(i);
                // An entry without one of these keys throws here; the catch below ends the loop,
                // and countryList keeps the entries read before it.
                String name = jo_inside.getString( "name" );
                String code = jo_inside.getString( "code" );


                //Add your values in your `ArrayList` as below:
                m_li = new HashMap<String, String>();
                m_li.put("name", name);
                m_li.put("code", code);

                countryList.add(m_li);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // two countries per line; an odd count leaves a last line with one country
        int last = Math.round( countryList.size() / 2.0f );

        for(int i = 0; i < last; i++){

            // True when the second slot of this row exists; for the last row of an odd list,
            // (i*2)+1 equals the size, so the single-country branch runs.
            if((i*2)+1 < countryList.size()){

                HashMap<String, String> country1 = countryList.get(i*2);
                HashMap<String, String> country2 = countryList.get((i*2)+1);

                CellLocale newLine = new CellLocale( getContext() );
                newLine.initButton(
                        country1.get("name"), country1.get("code"), currentLocale.equals( country1.get("code") ),
                        country2.get("name"), country2.get("code"), currentLocale.equals( country2.get("code") ));
                countryLayout.addView(newLine);

                newLine.SetPetroneSelectLocaleListener( this );
            }
            else {
                HashMap<String, String> country1 = countryList.get(i*2);

                CellLocale newLine = new CellLocale( getContext() );
                newLine.initButton(
                        country1.get("name"), country1.get("code"), currentLocale.equals( country1.get("code") ),
                        "", "", false);
                countryLayout.addView( newLine );

                newLine.SetPetroneSelectLocaleListener( this );
            }
        }

        // These views are looked up after the rows are built; the rows do not use them while being
        // created.
        txtCountryName = (TextView)findViewById( R.id.txtCountryName );
        frameLocale = (FrameLayout)findViewById( R.id.frameLocale );

        Button buttonSearch = (Button)findViewById(R.id.btn_locale_search);
        buttonSearch.setOnTouchListener(mButtonTouchListener);

        Button buttonCancel = (Button)findViewById(R.id.btn_locale_cancel);
        buttonCancel.setOnTouchListener(mButtonTouchListener);

        Button buttonClose = (Button) findViewById(R.id.btn_locale_close);
        buttonClose.setOnTouchListener(mButtonTouchListener);

        Button buttonOK = (Button)findViewById(R.id.btn_locale_ok);
        buttonOK.setOnTouchListener(mButtonTouchListener);
    }

    /**
     * Reads the whole raw resource into one buffer and decodes it as UTF-8; the context parameter
     * is not used, since the resources come from this view.
     */
    public String loadJSONFromAsset(Context context) {
        String json = null;
        try {

            InputStream is;

            is = getResources().openRawResource(R.raw.country);


            // The buffer size comes from available(), and a single read is expected to fill it.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Callback from the CellLocale rows; it closes the list and shows the name of the first entry
     * whose code matches; with no match, the shown name stays as it was while currentLocale still
     * changes.
     */
    public void selectLocale( String locale ){
        currentLocale = locale;

        frameLocale.setVisibility(View.INVISIBLE);

        for( int i = 0; i < countryList.size(); i++ ){
            HashMap<String, String> country1 = countryList.get(i);

            if ( currentLocale.equals( country1.get("code") )) {
                txtCountryName.setText( country1.get("name") );
                break;
            }
        }

    }

    public void SetPetroneSignupListener( iPetroneSignupListener l){
        listener = l;
    }
}
