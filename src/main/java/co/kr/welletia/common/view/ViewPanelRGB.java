/*
 * Panel with three seek bars and number labels for the red, green and blue parts of a color, shown
 * under a title. Values come from the panelTitle, panelRed, panelGreen and panelBlue XML
 * attributes, or later from setRGB. Each bar movement updates that bar's label and is forwarded to
 * the iRGBListener method for that channel. The view listens to all three bars itself, and
 * onProgressChanged tells the channels apart by comparing the bar instance.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.kr.welletia.petrone.R;

public class ViewPanelRGB extends FrameLayout implements SeekBar.OnSeekBarChangeListener {
    TextView txtPanelTitle;
    TextView txtRed;
    TextView txtGreen;
    TextView txtBlue;

    SeekBar barRed;
    SeekBar barGreen;
    SeekBar barBlue;

    /**
     * Null until setRGBListener is called, so changes made before then, including the initial
     * attribute values, reach only the labels.
     */
    protected iRGBListener rgbListener;

    /**
     * With no attributes, the bars and labels keep the values from the layout.
     */
    public ViewPanelRGB(Context context) {
        super(context);
        initView();
    }

    public ViewPanelRGB(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
        getAttrs(attrs);
    }

    public ViewPanelRGB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
        // defStyle is passed as the default style attribute, so a theme style can supply the panel
        // values that the XML leaves out.
        getAttrs(attrs, defStyle);
    }

    private void getAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPanelRGB);
        setTypeArray(typedArray);
    }

    private void getAttrs(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPanelRGB, defStyle, 0);
        setTypeArray(typedArray);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_color, this);

        txtPanelTitle = (TextView) findViewById(R.id.txtColorTitle);
        txtRed = (TextView) findViewById(R.id.txtColorRed);
        txtGreen = (TextView) findViewById(R.id.txtColorGreen);
        txtBlue = (TextView) findViewById(R.id.txtColorBlue);

        barRed = (SeekBar) findViewById(R.id.seekBarRed);
        barGreen = (SeekBar) findViewById(R.id.seekBarGreen);
        barBlue = (SeekBar) findViewById(R.id.seekBarBlue);

        barRed.setOnSeekBarChangeListener(this);
        barGreen.setOnSeekBarChangeListener(this);
        barBlue.setOnSeekBarChangeListener(this);
    }

    private void setTypeArray(TypedArray typedArray) {
        // indices into R.styleable.ViewPanelRGB: 0 blue, 1 green, 2 title, 3 red
        String text_title = typedArray.getString(R.styleable.ViewPanelRGB_panelTitle);
        int colorRed = typedArray.getInt(R.styleable.ViewPanelRGB_panelRed, 0);
        int colorGreen = typedArray.getInt(R.styleable.ViewPanelRGB_panelGreen, 0);
        int colorBlue = typedArray.getInt(R.styleable.ViewPanelRGB_panelBlue, 0);

        txtPanelTitle.setText(text_title);
        txtRed.setText(Integer.toString(colorRed));
        txtGreen.setText(Integer.toString(colorGreen));
        txtBlue.setText(Integer.toString(colorBlue));

        barRed.setProgress(colorRed);
        barGreen.setProgress(colorGreen);
        barBlue.setProgress(colorBlue);

        // Must come after all the reads, because the TypedArray cannot be used once it is
        // recycled.
        typedArray.recycle();
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setPanelTitle(int panelTitle) {
        txtPanelTitle.setText(panelTitle);
    }

    /**
     * Sets the labels directly. setProgress also fires onProgressChanged with isUser false for
     * each bar whose value actually changes, which rewrites that label and notifies the listener.
     */
    public void setRGB(int r, int g, int b) {
        txtRed.setText(Integer.toString(r));
        txtGreen.setText(Integer.toString(g));
        txtBlue.setText(Integer.toString(b));

        barRed.setProgress(r);
        barGreen.setProgress(g);
        barBlue.setProgress(b);
    }

    @Override
    public void onProgressChanged(SeekBar v, int progress, boolean isUser) {
        if (barRed == v) {
            txtRed.setText(Integer.toString(progress));

            if (rgbListener != null)
                rgbListener.onRedChange(progress);

        } else if (barGreen == v) {
            txtGreen.setText(Integer.toString(progress));

            if (rgbListener != null)
                rgbListener.onGreenChange(progress);

        } else if (barBlue == v) {
            txtBlue.setText(Integer.toString(progress));

            if (rgbListener != null)
                rgbListener.onBlueChange(progress);
        }
    }

    /**
     * Required by the interface; the start and stop of a drag need no handling because every step
     * already arrives through onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setRGBListener(iRGBListener listener) {
        this.rgbListener = listener;
    }

}
