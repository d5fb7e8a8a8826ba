/*
 * Shows a two-ring progress overlay while it downloads up to two firmware images, a main and a
 * sub, and streams them to the drone in 16-byte blocks. setPetroneUpdateInfo picks which images to
 * update and counts the steps. onStartUpdate starts the HTTP downloads and registers this view for
 * location callbacks. Each finished download reads its file into memory and calls onProcessUpdate,
 * which starts the sub image first and then the main one. Both tasks run on a Handler, share
 * indexEnd, blockBuffer and the progress counters, and the main task ends by hiding the view and
 * disconnecting.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.common.controller.PetroneBleManager;
import co.kr.welletia.petrone.R;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Gets block positions back through iPetroneFirmwareListener once onStartUpdate has registered it
 * with DroneStatus.
 */
public class ViewPetroneUpdatingProgress extends FrameLayout implements iPetroneFirmwareListener {

    /**
     * The block counts in setTotalProgress and both tasks use the literal 16 (and +15 for rounding
     * up), so this value must stay equal to 16 for the counts to match the blocks sent.
     */
    public static int FIRMWARE_BLOCK_SIZE = 16;

    /**
     * Steps one firmware image moves through; mainStatus and subStatus each hold one, and the
     * upload order depends on which values they hold.
     */
    public enum FIRMWARE_UPDATE_STATUS {
        FIRMWARE_STATUS_NONE,                   // 없음
        FIRMWARE_STATUS_READY,                  // 업데이트 준비
        FIRMWARE_STATUS_DOWNLOADING,            // 다운로드중
        FIRMWARE_STATUS_DOWNLOAD_COMPLETE,      // 다운로드완료
        FIRMWARE_STATUS_UPDATING,               // 업데이트중
        FIRMWARE_STATUS_UPDATE_COMPLETE,        // 업데이트완료
        FIRMWARE_STATUS_COMPLETE;               // 전체 작업 완료

        //lookup table
        private static FIRMWARE_UPDATE_STATUS[] values = null;

        //returns member via given integer value
        public static FIRMWARE_UPDATE_STATUS fromInt(int i) {
            //populate the lookup table on first use
            if (values == null)
                values = FIRMWARE_UPDATE_STATUS.values();
            // Caches values() on first call; i must be an ordinal from 0 to 6, or the array access
            // throws.
            return values[i];
        }
    }

    /**
     * Base URLs; the file name is added to them in downloadMain/downloadSub.
     */
    String mainURL;
    String subURL;

    FIRMWARE_UPDATE_STATUS mainStatus;
    FIRMWARE_UPDATE_STATUS subStatus;
    CircleProgressBar totalProgressBar;
    CircleProgressBar subProgressBar;

    TextView textSubProgress;

    /**
     * step is the total number of stages shown as "currentStep/step": one per image with a URL,
     * plus one for downloading. With both URLs, step is 3; currentStep becomes 1 at download, 2 at
     * the sub upload and 3 at the main upload.
     */
    int step = 0;
    int currentStep = 0;

    public ViewPetroneUpdatingProgress(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneUpdatingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneUpdatingProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.progress_bar_updating, this);

        totalProgressBar = (CircleProgressBar) findViewById(R.id.total_progress);
        subProgressBar = (CircleProgressBar) findViewById(R.id.sub_progress);
        textSubProgress = (TextView) findViewById(R.id.text_sub_progress);

        // subStatus is not set here, so it stays null until setPetroneUpdateInfo runs.
        mainStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_NONE;
        mainStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_NONE;

        totalProgressBar.setProgress(0f);
        subProgressBar.setProgress(0f);
    }

    public void setPetroneUpdateInfo(String mainURL, String subURL) {
        // 업데이트 정보. URL이 있는 펌웨어만 업데이트 대상으로 잡는다.
        if (mainURL != null && mainURL.length() > 10) {
            // Only a URL longer than 10 characters counts as an image to update; any other URL, or
            // null, marks that side COMPLETE, so it is never downloaded or sent.
            mainStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_READY;
            step++;
        } else {
            mainStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_COMPLETE;
        }

        if (subURL != null && subURL.length() > 10) {
            subStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_READY;
            step++;
        } else {
            subStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_COMPLETE;
        }

        // Adds the download stage, but only when at least one image needs it.
        if (step > 0) {
            step++;
        }

        this.mainURL = mainURL;
        this.subURL = subURL;
    }

    public void onStartUpdate() {
        // 업데이트 시작.
        DroneStatus.getInstance().setFirmwareUpdateListener(this);
        // Both downloads can run at once; whichever finishes last triggers the upload through
        // onProcessUpdate.
        if (mainStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_READY) {
            downloadMain();
        }
        if (subStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_READY) {
            downloadSub();
        }

        // Counts the download stage shown in the sub progress text.
        if (step > 0) {
            currentStep++;
        }
    }

    /**
     * Called from each download's onSuccess. It waits until neither side is DOWNLOADING. If sub
     * finishes first while main is still downloading, nothing starts; when main then finishes, sub
     * is still picked first, and main stays DOWNLOAD_COMPLETE until TaskSubUpdate moves it on.
     */
    public void onProcessUpdate() {
        // 다운로드가 완료되면 업데이트 진행
        if (mainStatus != FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOADING && subStatus != FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOADING) {
            if (subStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOAD_COMPLETE) {
                subStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATING;
                handler.post(new TaskSubUpdate());
            } else if (mainStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOAD_COMPLETE) {
                mainStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATING;
                handler.post(new TaskMainUpdate());
            }
        }
    }

    /**
     * Final step of TaskMainUpdate: hides the overlay, asks for an update-complete check if either
     * image was fully sent, then disconnects the drone in every case.
     */
    private void onStopProgress() {
        setVisibility(View.INVISIBLE);

        if (mainStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATE_COMPLETE ||
                subStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATE_COMPLETE) {
            DroneController.getInstance().onUpdateCompleteCheck(PetroneBleManager.getInstance().toString());
        }

        DroneController.getInstance().onDisconnect();
    }

    /**
     * The image name depends on DroneStatus.mainType: image_b.eb when it is 1, image_a.eb
     * otherwise.
     */
    public void downloadMain() {
        mainStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOADING;
        String targetURL;
        if (DroneStatus.getInstance().mainType == 1) {
            targetURL = String.format("%s/image_b.eb", mainURL);
        } else {
            targetURL = String.format("%s/image_a.eb", mainURL);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // The response handler writes the body to a file; the callbacks below then update fields
        // of this view.
        client.get(targetURL, new FileAsyncHttpResponseHandler(getContext().getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                // 다운로드가 완료되면 펌웨어 데이터를 메모리로 읽는다.
                if (response != null && response.exists()) {
                    try {
                        FileInputStream fin = new FileInputStream(response);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        // mainSize fixes how many blocks TaskMainUpdate sends: (mainSize + 15) /
                        // 16.
                        mainSize = (int) response.length();
                        totalDownload += mainSize;

                        int bufferLength = 0;
                        byte[] buffer = new byte[1024];
                        while ((bufferLength = fin.read(buffer)) > 0) {
                            out.write(buffer, 0, bufferLength);
                        }

                        // The whole image is held in memory so the task can take 16-byte slices by
                        // index.
                        bufferMain = out.toByteArray();

                        fin.close();
                        out.close();
                        // The status must be DOWNLOAD_COMPLETE before onProcessUpdate runs, or
                        // that call finds nothing to start.
                        mainStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOAD_COMPLETE;
                        onProcessUpdate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Adds every value the library reports to downloadSize, which feeds the download
                // part of both progress bars.
                downloadSize += bytesWritten;
                if (bytesWritten == mainSize) {
                    mainStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOAD_COMPLETE;
                }

                Log.d("MAIN FIRM", " PROGRESS " + bytesWritten);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // Lays an alert over the whole view. mainStatus stays DOWNLOADING, so
                // onProcessUpdate never starts an upload after this.
                PetroneAlert petroneAlert = new PetroneAlert(ViewPetroneUpdatingProgress.this.getContext());
                addView(petroneAlert, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                petroneAlert.setMessage(R.string.messageFailWIFI);
            }
        });
    }

    /**
     * Same as downloadMain, but for the sub image: it uses DroneStatus.subType and fills subSize
     * and bufferSub.
     */
    public void downloadSub() {
        subStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOADING;
        String targetURL;
        if (DroneStatus.getInstance().subType == 1) {
            targetURL = String.format("%s/image_b.eb", subURL);
            Log.d("PETRONE", "Firmware download sub : b");
        } else {
            targetURL = String.format("%s/image_a.eb", subURL);
            Log.d("PETRONE", "Firmware download sub : a");
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(targetURL, new FileAsyncHttpResponseHandler(getContext().getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                if (response != null && response.exists()) {
                    try {
                        FileInputStream fin = new FileInputStream(response);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        // subSize fixes how many blocks TaskSubUpdate sends: (subSize + 15) / 16.
                        subSize = (int) response.length();
                        totalDownload += subSize;

                        int bufferLength;
                        byte[] buffer = new byte[1024];
                        while ((bufferLength = fin.read(buffer)) > 0) {
                            out.write(buffer, 0, bufferLength);
                        }

                        bufferSub = out.toByteArray();

                        fin.close();
                        out.close();
                        // If main is still downloading, this onProcessUpdate call does nothing,
                        // and main's own completion will start the sub upload.
                        subStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOAD_COMPLETE;
                        onProcessUpdate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                downloadSize += bytesWritten;
                if (bytesWritten == subSize) {
                    subStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOAD_COMPLETE;
                }
                Log.d("SUB FIRM", " PROGRESS " + bytesWritten);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                PetroneAlert petroneAlert = new PetroneAlert(ViewPetroneUpdatingProgress.this.getContext());
                addView(petroneAlert, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                petroneAlert.setMessage(R.string.messageFailWIFI);
            }
        });
    }

    public void setTotalProgress() {
        // 전체 프로그래스바
        // 업데이트할 데이터 사이즈를 블럭 사이즈 16으로 나눈다.
        int count = (mainSize + 15) / 16 + (subSize + 15) / 16;
        // count is the total number of blocks in both images. For example, mainSize 100 and
        // subSize 40 give 7 + 3 = 10.
        float progress = 0f;

        if (mainStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOADING || subStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOADING) {
            // 다운로드중은 앞에 10퍼센트를 쓰자.
            if (totalDownload > 0 && downloadSize != 0) {
                progress = ((float) downloadSize / (float) totalDownload) * 10;
            } else {
                progress = 0;
            }
        } else {
            // Uploading fills the remaining 90 percent. With count 10, currSub 3 and currMain 5,
            // progress is 10 + 0.8 * 90 = 82.
            progress = 10 + ((float) (currMain + currSub) / (float) (count)) * 90;
        }

        totalProgressBar.setProgress(progress);
    }

    /**
     * Shows progress for the current stage only: download bytes while downloading, or blocks of
     * the image being sent out of indexEnd.
     */
    public void setSubProgressBar() {
        float progress = 0;
        if (mainStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOADING || subStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_DOWNLOADING) {
            // 다운로드 상태는 0~100으로 변경한다.
            if (totalDownload > 0 && downloadSize != 0) {
                progress = ((float) downloadSize / (float) totalDownload) * 100;
            } else {
                progress = 0;
            }
            // The text reads "stage/total stages", then "done/total" for the current stage.
            textSubProgress.setText(String.format("%d/%d\n%d/%d", currentStep, step, downloadSize, totalDownload));
        } else {
            if (mainStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATING) {
                // indexEnd belongs to whichever task is running, so it is the block count of the
                // image being sent.
                progress = ((float) currMain / (float) (indexEnd)) * 100;
                textSubProgress.setText(String.format("%d/%d\n%d/%d", currentStep, step, currMain, indexEnd));
            } else if (subStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATING) {
                progress = ((float) currSub / (float) (indexEnd)) * 100;
                textSubProgress.setText(String.format("%d/%d\n%d/%d", currentStep, step, currSub, indexEnd));
            }
        }

        subProgressBar.setProgress(progress);
        textSubProgress.invalidate();
    }

    /*------------------------------------------------------------------------------------------------- iPetroneFirmwareListener*/
    @Override
    public void petroneFirmwareViewOpen() {

    }

    /**
     * The drone reports a block position, and it overwrites the counter of the image now UPDATING.
     * The tasks use that counter as the index of the next block to send, so a report moves where
     * sending continues.
     */
    @Override
    public void onUpdateFirmwareLocation(int location) {
        // 메인이 먼저 업데이트 되는지, 서브가 먼저 업데이트 되는지 체크한다.
        if (mainStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATING) {
            currMain = location;
            Log.d("UpdateFirmware", " >>>>>>>>> " + location);
        } else if (subStatus == FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATING) {
            currSub = location;
            Log.d("UpdateFirmware", " >>>>>>>>> " + location);
        }
    }

    /**
     * Built with the no-argument Handler, so it runs on the looper of the thread that constructs
     * the view. The upload tasks send it a message after each block to redraw both bars.
     */
    Handler mRefreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            setTotalProgress();
            setSubProgressBar();
        }
    };

    /**
     * Number of blocks sent so far for each image; they also serve as the index of the next block.
     */
    int currMain = 0;
    int currSub = 0;

    int mainSize = 0;
    int subSize = 0;

    /**
     * Byte totals used only for the 0–10 percent download part of the progress.
     */
    int totalDownload = 0;
    int downloadSize = 0;

    /**
     * Runs the upload tasks one after another on the constructing thread's looper. Each run posts
     * the next run, so only one chain is active at a time.
     */
    Handler handler = new Handler();
    byte[] bufferMain;
    byte[] bufferSub;

    /**
     * Reused for every block, so each onRequestUpdate call gets the same array refilled with new
     * contents.
     */
    byte[] blockBuffer = new byte[FIRMWARE_BLOCK_SIZE];

    /**
     * Block count of the image being sent. Zero means the next task run must compute it, which is
     * why each stage resets it on finish.
     */
    int indexEnd = 0;

    /**
     * Sends the sub image one block per run, 50 ms apart. After the last block it waits 1000 ms;
     * the following run finds currSub equal to indexEnd and hands over to the main image.
     */
    class TaskSubUpdate implements Runnable {
        @Override
        public void run() {
            // Runs only on the first pass of this stage, so the stage counter moves up once.
            if (indexEnd == 0) {
                indexEnd = (subSize + 15) / 16;
                currentStep++;
            }

            if (currSub < indexEnd) {
                // A short last block is padded with 0xff. For subSize 40, indexEnd is 3; block 2
                // covers bytes 32 to 47, and bytes 40 to 47 get 0xff.
                for (int i = 0; i < FIRMWARE_BLOCK_SIZE; i++) {
                    int idx = currSub * FIRMWARE_BLOCK_SIZE + i;
                    if (idx < subSize) {
                        blockBuffer[i] = bufferSub[idx];
                    } else {
                        blockBuffer[i] = (byte) 0xff;
                    }
                }

                // Sends the block index before the post-increment, so block numbering starts at 0.
                DroneController.getInstance().onRequestUpdate(blockBuffer, currSub++);

                // Sends a lookup request after every 100 blocks, and again after the last block.
                if (currSub != 0 && currSub % 100 == 0) {
                    DroneController.getInstance().onRequestLookup();
                }

                if (currSub == indexEnd) {
                    subStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATE_COMPLETE;
                }

                mRefreshHandler.sendEmptyMessage(0);
                // The longer 1000 ms delay follows the final block and its lookup, before the
                // stage ends.
                if (currSub == indexEnd) {
                    DroneController.getInstance().onRequestLookup();
                    handler.postDelayed(new TaskSubUpdate(), 1000);
                } else {
                    handler.postDelayed(new TaskSubUpdate(), 50);
                }
            } else {
                // Main is always set to UPDATING, even when it has no URL. Then mainSize is 0,
                // indexEnd becomes 0, and TaskMainUpdate goes straight to its finishing branch.
                subStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATE_COMPLETE;
                mainStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATING;
                indexEnd = 0;
                handler.postDelayed(new TaskMainUpdate(), 500);
            }
        }
    }

    /**
     * Same block loop as TaskSubUpdate but for the main image. When it ends, it calls
     * onStopProgress.
     */
    class TaskMainUpdate implements Runnable {
        @Override
        public void run() {
            if (indexEnd == 0) {
                indexEnd = (mainSize + 15) / 16;
                currentStep++;
            }

            if (currMain < indexEnd) {
                for (int i = 0; i < FIRMWARE_BLOCK_SIZE; i++) {
                    int idx = currMain * FIRMWARE_BLOCK_SIZE + i;
                    if (idx < mainSize) {
                        blockBuffer[i] = bufferMain[idx];
                    } else {
                        // The main image pads a short last block with 0, where the sub image uses
                        // 0xff.
                        blockBuffer[i] = 0;
                    }
                }

                DroneController.getInstance().onRequestUpdate(blockBuffer, currMain++);

                if (currMain != 0 && currMain % 100 == 0) {
                    DroneController.getInstance().onRequestLookup();
                }

                if (currMain == indexEnd) {
                    mainStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATE_COMPLETE;
                }

                mRefreshHandler.sendEmptyMessage(0);
                if (currMain == indexEnd) {
                    DroneController.getInstance().onRequestLookup();
                    handler.postDelayed(new TaskMainUpdate(), 1000);
                } else {
                    handler.postDelayed(new TaskMainUpdate(), 50);
                }
            } else {
                // Reached on the run after the final block's 1000 ms wait, or at once when the
                // main image has no blocks.
                mainStatus = FIRMWARE_UPDATE_STATUS.FIRMWARE_STATUS_UPDATE_COMPLETE;
                indexEnd = 0;
                onStopProgress();
            }
        }
    }
}
