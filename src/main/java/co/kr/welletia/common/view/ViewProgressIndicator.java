/*
 * Shows a circular progress bar that keeps cycling while a request is pending. onStartPorgress
 * makes it visible and posts a ProgressUpdate, which adds 10 to the shared fProgress every 50 ms
 * and re-posts itself until isStop is set. The stop methods only set isStop and hide the view, so
 * the chain ends at its next run. Each tick sends a message to handlerUI, which copies fProgress
 * into the bar.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import co.kr.welletia.petrone.R;

public class ViewProgressIndicator extends FrameLayout {

    public ViewProgressIndicator(Context context) {
        super(context);
        initView();
    }

    public ViewProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewProgressIndicator(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private CircleProgressBar progressBar;

    /**
     * Lock used only by onStartPorgress; the stop methods write isStop without it.
     */
    private Object mPauseLock = new Object(); // 객체생성
    /**
     * Read by handlerUI when it applies the value, so the bar shows whatever the latest tick left.
     */
    private float fProgress = 0.0f;
    private boolean isStop = false;

    /**
     * Both Handlers are built with the default constructor, so they belong to the looper of the
     * thread that creates this view.
     */
    final Handler handler = new Handler();
    final Handler handlerUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressBar.setProgress(fProgress);
        }
    };

    private void initView() {
        // 구성되는 View의 Layout을 설정한다.
        inflate(getContext(), R.layout.view_progress_indicator, this);

        progressBar = (CircleProgressBar) findViewById(R.id.progressBar);

    }

    /**
     * Clearing isStop before posting keeps the new ProgressUpdate chain from stopping on its first
     * run.
     */
    public void onStartPorgress() {
        synchronized (mPauseLock) { // 공유변수 접근의 상호배제
            isStop = false;
            fProgress = 0;
            handler.post(new ProgressUpdate());
            setVisibility(View.VISIBLE);
        }
    }

    protected void onEndProgress() {
        // Same effect as onStopProgress and onDestroy: the view is hidden and the pending
        // ProgressUpdate returns without re-posting.
        isStop = true;
        setVisibility(View.INVISIBLE);
    }

    public void onStopProgress() {
        isStop = true;
        setVisibility(View.INVISIBLE);
    }

    public void onDestroy() {
        setVisibility(View.INVISIBLE);
        isStop = true;
    }

    class ProgressUpdate implements Runnable {
        public void run() {

            // 끊임없이 반복해...
            if (!isStop) {

                // Ten steps of 10 reach 100; the step after that gives 110, which wraps to 0, so
                // one cycle is eleven ticks, about 550 ms.
                fProgress += 10;

                if (fProgress > 100.f) {
                    fProgress = 0;
                }
                handlerUI.sendEmptyMessage(0);

                // A fresh task is posted each tick instead of re-posting this instance.
                handler.postDelayed(new ProgressUpdate(), 50);
            }
        }
    }
}
