/*
 * Shows a square text card whose background comes from a paged grid of templates, lets the user
 * type text that must fit inside the square, and turns the card into a 640 by 640 JPEG that is
 * handed to the publish screen. The template list starts as one default cell plus local presets.
 * Cached cells and then network-loaded cells replace it, each time with the default cell put first
 * and the presets appended. Once the placeholder is tapped, the root layout's resize callback
 * reports keyboard show and hide, and these flip the action bar between an editing state and a
 * done state. Back and cancel ask for confirmation when text exists, then either open the camera
 * publisher or just finish.
 */
package me.papa.camera;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublishActivity;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.cache.PaAsyncTask;
import me.papa.camera.request.AddTextCellListRequest;
import me.papa.camera.request.AddTextCellListResponse;
import me.papa.enumeration.PublishType;
import me.papa.fragment.BaseListFragment;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.model.DiskCache;
import me.papa.model.ImageSize;
import me.papa.model.response.BaseListResponse;
import me.papa.service.ActionBarService;
import me.papa.utils.CameraUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.image.PaImageView;
import me.papa.widget.resizelayout.IResizelayout;
import me.papa.widget.resizelayout.ResizeFrameLayout;
import me.papa.widget.viewpagerindicator.CirclePageIndicator;

/**
 * Acts as the click callback for the pager adapter's grid cells and as a key hook, so the back key
 * goes through the same exit path as the cancel button.
 */
public class PublishTextTemplateFragment extends BaseListFragment implements AddTextItemClickCallBack, OnInterceptKeyListener {
    /**
     * Passed to the pager adapter; starts at 2, and adjustColumnCount may lower it to 1 on short
     * screens but never below 1.
     */
    private int columnCount = 2;
    /**
     * The screen width is divided by this to size grid thumbnails, both when choosing the image
     * size and for the item height in adjustColumnCount.
     */
    private int gridDivisor = 5;
    /**
     * True until the placeholder is tapped; while true, keyboard resizes do not switch action bar
     * modes.
     */
    private boolean previewMode = true;
    /**
     * Read from the arguments; when true, the status-height top strip is hidden at once instead of
     * after hintDelayMs.
     */
    private boolean fromPaCamera = false;
    private long hintDelayMs = 300;
    private int usableHeight; 			// usable height in pixels of the EditText view
    private int maxLines;       		// maximum lines the EditText should have

    /**
     * Entry i pairs with btnResIds[i], so both arrays must keep the same length of 22. The title
     * and tag id arrays must hold at least one entry more than this array.
     */
    private int[] bgResIds = {R.drawable.addtext22, R.drawable.addtext23, R.drawable.addtext24, R.drawable.addtext25, R.drawable.addtext26, R.drawable.addtext27,
            R.drawable.addtext28,
            R.drawable.addtext_bg1, R.drawable.addtext_bg2, R.drawable.addtext_bg3, R.drawable.addtext_bg4, R.drawable.addtext_bg5, R.drawable.addtext_bg6, R.drawable.addtext_bg7, R.drawable.addtext_bg8,
            R.drawable.addtext_bg9, R.drawable.addtext_bg10, R.drawable.addtext_bg11, R.drawable.addtext_bg12, R.drawable.addtext_bg13, R.drawable.addtext_bg14, R.drawable.addtext_bg15};
    private int[] btnResIds = {R.drawable.addtext22, R.drawable.addtext23, R.drawable.addtext24, R.drawable.addtext25, R.drawable.addtext26, R.drawable.addtext27,
            R.drawable.addtext28,
            R.drawable.addtext_btn1, R.drawable.addtext_btn2, R.drawable.addtext_btn3, R.drawable.addtext_btn4, R.drawable.addtext_btn5, R.drawable.addtext_btn6, R.drawable.addtext_btn7, R.drawable.addtext_btn8,
            R.drawable.addtext_btn9, R.drawable.addtext_btn10, R.drawable.addtext_btn11, R.drawable.addtext_btn12, R.drawable.addtext_btn13, R.drawable.addtext_btn14, R.drawable.addtext_btn15};

    private String[] titles;            //标题，0为默认项，其余与bgResIds中索引+1对应
    private String[] tagIds;            //与titles同索引的本地id
    private HashSet<String> pendingTags;    //上传时默认带的tag
    public static final String ARGUMENTS_FROM_PACAMERA = "FROM_PACAMERA";
    public static final String CACHED_FILENAME = "tag_addtext_v2.json";
    private ResizeFrameLayout rootLayout;
    private ViewPager viewPager;
    private AddTextFragmentAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;
    ActionbarButton cancelButton;
    ActionbarButton doneButton;
    PaImageView imageView;
    private ViewGroup contentContainer;
    private LinearLayout bottomLine;
    private TextView placeholderText;
    EditText inputEditText;
    private List<AddTextCellInfo> allCellInfos;        //页面上当前全部cell的信息
    private List<AddTextCellInfo> presetCellInfos;        //本地预置的信息，背景图为本地资源
    private AddTextCellInfo defaultCellInfo; //默认的无图背景，背景图为本地资源
    /**
     * Set only by item clicks. It stays null until a cell is clicked, even though the default cell
     * starts out marked selected, and that null is what saveImageAndPublish hands to its task.
     */
    private AddTextCellInfo selectedCellInfo;
    private AddTextListCallback responseCallback;
    private AddTextCellListRequest listRequest;
    /**
     * Captured in onCreate and used for the square view heights, the line limit and the keyboard
     * threshold.
     */
    private int screenWidth;

    /**
     * Draws the view's drawing cache, scaled, onto a fixed 640 by 640 ARGB bitmap, so a 1080 px
     * square view is scaled by about 0.59 on each axis. Returns null when that bitmap cannot be
     * allocated, after asking the runtime to collect garbage. Afterwards the view's cache is
     * switched off and discarded.
     */
    @SuppressLint("NewApi")
    private Bitmap renderViewToBitmap(View v) {
        int size = 640;
        Bitmap b = null;
        try {
            b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            if (b == null) {
                return null;
            }
        } catch (OutOfMemoryError e) {
            Log.e(getSimpleName(), "createBitmap OutOfMemoryError");
            System.gc();
            System.runFinalization();
            return null;
        }
        Canvas c = new Canvas(b);
        Paint paint = new Paint();
        v.setDrawingCacheEnabled(true);
        Bitmap cacheBitmap = v.getDrawingCache();
        cacheBitmap.setHasAlpha(true);
        Matrix matrix = new Matrix();
        // Each axis is scaled separately to 640, so a non-square view would be stretched into a
        // square.
        matrix.setScale(size * 1.0f / cacheBitmap.getWidth(), size * 1.0f / cacheBitmap.getHeight());
        c.drawBitmap(cacheBitmap, matrix, paint);

        v.setDrawingCacheEnabled(false);
        v.destroyDrawingCache();
        cacheBitmap.recycle();
        return b;
    }

    /**
     * Builds the preset cells once and reuses them, each with white text. Titles and tag ids are
     * shifted by one because index 0 belongs to the default cell; with the ids set in onCreate,
     * the first preset gets "-2" and the second "-3".
     */
    private List<AddTextCellInfo> getPresetCellInfos() {
        if (presetCellInfos == null) {
            presetCellInfos = new ArrayList<AddTextCellInfo>();
            for (int i = 0; i < bgResIds.length; i++) {
                AddTextCellInfo item = new AddTextCellInfo(bgResIds[i], btnResIds[i], R.color.white, titles[i + 1], tagIds[i + 1]);
                presetCellInfos.add(item);
            }
        }
        return presetCellInfos;
    }

    /**
     * get default cell info, which is selected
     */
    private AddTextCellInfo getDefaultCellInfo() {
        // Created lazily and marked selected, so the same instance, with its selection state, is
        // reused in every list built later. It takes titles[0] and tagIds[0], which is "-1".
        if (defaultCellInfo == null) {
            defaultCellInfo = new AddTextCellInfo(R.drawable.addtext_default_bg, R.drawable.addtext_default_btn, R.color.black_fade, titles[0], tagIds[0]);
            defaultCellInfo.setSelect(1);
        }
        return defaultCellInfo;
    }

    /**
     * Replaces the current list and pushes it to the adapter. pagerAdapter must already exist, so
     * this can only run after onCreateView.
     */
    private void applyCellInfos(List<AddTextCellInfo> cellInfos) {
        allCellInfos = cellInfos;
        pagerAdapter.setData(getAllCellInfos());
    }

    /**
     * On first use the list is the default cell followed by all presets, 23 cells in total.
     */
    private List<AddTextCellInfo> getAllCellInfos() {
        if (allCellInfos == null) {
            allCellInfos = new ArrayList<AddTextCellInfo>();
            allCellInfos.add(getDefaultCellInfo());
            allCellInfos.addAll(getPresetCellInfos());
        }
        return allCellInfos;
    }

    private void setDoneEnabled(boolean enable) {
        // The button also stays enabled whenever it shows the addtext_ok text that showEditMode
        // sets, so in that state this method never disables it.
        if (enable || isDoneMode()) {
            doneButton.setEnabled(true);
        } else {
            doneButton.setEnabled(false);
        }
    }

    /**
     * Returns true when the done button currently shows the addtext_ok text set by showEditMode,
     * and false before the action bar view exists. The button's click handler uses this to decide
     * to only hide the keyboard.
     */
    final boolean isDoneMode() {
        if (doneButton == null) {
            return false;
        } else {
            return doneButton.getText().equals(getActivity().getResources().getString(R.string.addtext_ok));
        }
    }

    private void showDoneMode() {
        cancelButton.setVisibility(View.VISIBLE);
        // Restores the done label and enables it only for non-blank trimmed text, so
        // whitespace-only input keeps it disabled.
        doneButton.setText(R.string.done);
        setDoneEnabled(getInputText().length() > 0);

        bottomLine.setVisibility(View.VISIBLE);
        ActionBarService.getInstance().updateTitle(getString(R.string.title_add_text));
    }

    private void showEditMode() {
        // The bottom line's visibility serves as the mode flag, so repeated resize events while
        // the keyboard is up do not apply edit mode again.
        if (bottomLine.getVisibility() != View.GONE) {
            cancelButton.setVisibility(View.GONE);
            doneButton.setText(R.string.addtext_ok);
            setDoneEnabled(true);

            bottomLine.setVisibility(View.GONE);
            ActionBarService.getInstance().updateTitle(getString(R.string.title_edit_text));
        }
    }

    /**
     * Results that arrive while the fragment is not resumed, or that are empty, are ignored and
     * the current list is kept. The given list is changed in place: the default cell goes first,
     * the presets last, and that list becomes allCellInfos.
     */
    private void handleLoadedCells(List<AddTextCellInfo> cells) {
        if (isResumed() && !CollectionUtils.isEmpty(cells)) {
            cells.add(0, getDefaultCellInfo());
            cells.addAll(getPresetCellInfos());
            applyCellInfos(cells);
        }
    }

    // switches between edit and done mode when the keyboard shows or hides
    private void setupResizeListener() {
        rootLayout.setResizelayout(new IResizelayout() {
            @Override
            public void onResize(final int oldHeight, final int newHeight) {
                // Posted to the UI handler, so the mode switch runs after this resize callback has
                // returned.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (doneButton != null && previewMode == false) {
                            // A height drop of more than a fifth of the screen width calls
                            // showEditMode; any smaller drop or a growth calls showDoneMode. On a
                            // 1080 px wide screen the threshold is 216 px. Nothing switches until
                            // the placeholder has been tapped and previewMode is false.
                            if (oldHeight - newHeight > screenWidth / 5) {
                                showEditMode();
                            } else {
                                showDoneMode();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Created once, so every request built in constructAndPerformRequest shares the same callback.
     */
    private AddTextListCallback getResponseCallback() {
        if (responseCallback == null) {
            responseCallback = new AddTextListCallback();
        }
        return responseCallback;
    }

    /**
     * finish this activity, and start the camera publisher if it is enabled
     */
    private void finishToPublisher() {
        // The preference defaults to true, so only an explicit false or a pre-Gingerbread device
        // skips the publisher and just finishes.
        if (Preferences.getInstance().getBoolean("USE_PAPACAMERA", true) && Utils.hasGingerbread()) {
            int publishType = PublishType.Camera.getValue();
            Bundle args = new Bundle();
            // The no-animation flag and the Camera publish type tell the publisher how to open.
            // Pending tags are forwarded only when non-empty.
            args.putBoolean("me.papa.activity.ARGUMENT_EXTRA_NO_ANIMATION", true);
            args.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", publishType);
            if (!CollectionUtils.isEmpty(pendingTags)) {
                args.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS", pendingTags);
            }
            Intent data = new Intent();
            data.putExtras(args);
            PublishActivity.show(getActivity(), data, 0);
            // overridePendingTransition follows finish, which is the order Android expects for
            // setting this activity's exit animation.
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.up_in, R.anim.down_out);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Trimmed, so "   " counts as empty for back handling, the done button and the publish checks.
     */
    final String getInputText() {
        return inputEditText.getText().toString().trim();
    }

    /**
     * Any non-blank text sends the user to a confirmation dialog; otherwise the screen is left
     * right away.
     */
    final void handleBackPress() {
        if (!TextUtils.isEmpty(getInputText())) {
            showCancelDialog();
        } else {
            finishToPublisher();
        }
    }

    /**
     * render the content view to a jpeg file and open the publisher with it
     */
    final void saveImageAndPublish() {
        // The bitmap is rendered and the file chosen in onPreExecute on the main thread, the JPEG
        // is written in doInBackground, and the publish screen is opened in onPostExecute. The
        // caller has already disabled done and focus; the failure path turns them back on.
        new PaAsyncTask<AddTextCellInfo, Void, String>() {
            private File outputFile;
            private AddTextCellInfo cellInfo;
            private Bitmap renderedBitmap;

            @Override
            protected String doInBackground(AddTextCellInfo... cells) {
                FileOutputStream out = null;
                String uri = null;
                try {
                    if (cells != null && cells.length > 0) {
                        // With no argument cellInfo stays null. Then no template tags, at-users or
                        // template id are put in the extras; only pendingTags are.
                        cellInfo = cells[0];
                    }
                    Bitmap bitmap = renderedBitmap;
                    if (bitmap == null) {
                        // A null bitmap yields a null uri, so the completion step skips publishing,
                        // re-enables done and keeps the screen open.
                        return uri;
                    }
                    // Missing parent folders are created. An IOException from createNewFile or
                    // from the stream is printed and leaves uri null.
                    File outputFilePath = outputFile.getParentFile();
                    if (!outputFilePath.exists()) {
                        outputFilePath.mkdirs();
                    }
                    outputFile.createNewFile();
                    out = new FileOutputStream(outputFile);
                    // Written as a JPEG at quality 100. The file path string, not a content URI,
                    // is what gets returned.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    uri = outputFile.getPath();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e(PublishTextTemplateFragment.this.getSimpleName(), "Exception while compressing image.", e);
                } finally {
                    Util.closeSilently(out);
                }
                return uri;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Rendering happens here because it reads the view's drawing cache, which belongs
                // to the main thread. A null result makes doInBackground return null.
                renderedBitmap = renderViewToBitmap(contentContainer);
                // When the camera helper gives no file, the photo goes to a Camera folder under
                // the app's private files, named by the current time in milliseconds.
                outputFile = CameraUtil.getPhotoOutputMediaFile(AppContext.getContext());
                if (outputFile == null) {
                    String realPath = AppContext.getContext().getFilesDir().getPath() + "/Camera/"
                            + System.currentTimeMillis() + ".jpg";
                    outputFile = new File(realPath);
                }
            }

            @Override
            protected void onPostExecute(String imageUri) {
                // A null or empty path means saving failed.
                if (!TextUtils.isEmpty(imageUri)) {
                    Bundle args = new Bundle();
                    args.putString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_URI", imageUri);
                    // The publisher is opened in Record mode with the saved image path.
                    args.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Record.getValue());
                    if (cellInfo != null) {
                        // Tags are merged into a fresh set, so pendingTags itself is not changed.
                        // For example, pending {a} and template tags {a, b} give {a, b}, and an
                        // empty merge adds no tag extra. At-users and the template id are passed
                        // as they are, null included.
                        HashSet<String> tags = new HashSet<String>();
                        if (!CollectionUtils.isEmpty(pendingTags)) {
                            tags.addAll(pendingTags);
                        }
                        if (cellInfo.getTags() != null) {
                            for (String tag : cellInfo.getTags()) {
                                tags.add(tag);
                            }
                        }
                        if (!CollectionUtils.isEmpty(tags)) {
                            args.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS", tags);
                        }
                        args.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AT_USERS", cellInfo.getAtUsers());
                        args.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TEXTTEMPLATEID", cellInfo.getId());
                    } else if (!CollectionUtils.isEmpty(pendingTags)) {
                        args.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS", pendingTags);
                    }
                    Intent data = new Intent();
                    data.putExtras(args);
                    PublishActivity.show(getActivity(), data, 0);
                } else {
                    setDoneEnabled(true);
                    inputEditText.setFocusableInTouchMode(true);
                    return;
                }
                setDoneEnabled(true);
                // The activity finishes only when an image was saved.
                getActivity().finish();
            }
        }.execute(selectedCellInfo);
    }

    /**
     * Takes a fifth of the screen width as the thumbnail width, which is 216 on a 1080 px screen.
     * It scans ImageSize from the last constant down to index 2 and keeps the first whose value is
     * at least that width. Indexes 0 and 1 are never picked, and sizes[2] is used when nothing
     * qualifies.
     */
    private ImageSize chooseImageSize() {
        int imagewidth = ViewUtils.getScreenWidthPixels() / gridDivisor;
        ImageSize[] sizes = ImageSize.values();
        ImageSize imageSize = null;
        for (int i = sizes.length - 1; i >= 2; i--) {
            if (sizes[i].getValue() >= imagewidth) {
                imageSize = sizes[i];
                break;
            }
        }
        imageSize = imageSize == null ? sizes[2] : imageSize;
        return imageSize;
    }

    /**
     * Estimates the grid height: each item is a fifth of the screen width plus two little margins,
     * times columnCount, plus eight tiny spaces and a bottom strip. If the height left below the
     * square card and the action bar is less than (2c-1)/(2c) of that estimate, where c is
     * columnCount, the count drops by one. For c = 2 the factor is 3/4, so a 600 px estimate needs
     * 450 px free.
     */
    private void adjustColumnCount() {
        int screenWidth = PapaApplication.getScreenWidth();
        int screenHeight = PapaApplication.getScreenHeight();
        int itemHeight = screenWidth / gridDivisor + ViewUtils.getDimenPx(R.dimen.normal_little_margin) * 2;
        int itemSpace = ViewUtils.getDimenPx(R.dimen.normal_tiny_margin);
        int totalHeight = columnCount * itemHeight + itemSpace * 8;
        int bottomHeight = ViewUtils.getDimenPx(R.dimen.normal_margin) + ViewUtils.getDimenPx(R.dimen.normal_little_margin) * 2;
        totalHeight += bottomHeight;

        int topHeight = ViewUtils.getActionbarHeight();
        if (screenHeight - screenWidth - topHeight < totalHeight * (columnCount * 2 - 1) / (columnCount * 2)) {
            columnCount = columnCount - 1 > 0 ? columnCount - 1 : columnCount;
        }

    }

    /**
     * A valid cached list is shown first, and a network request always follows to refresh it.
     */
    @Override
    protected void handleLoadedCache(DiskCache cache) {
        if (isCacheValid(cache)) {
            // The cached list must be an ArrayList; handleLoadedCells then changes it in place.
            final ArrayList<AddTextCellInfo> cellInfos = (ArrayList<AddTextCellInfo>) cache.getResponse().getLooseListResponse().getList();
            handleLoadedCells(cellInfos);
        }
        constructAndPerformRequest(true, false);
    }

    @Override
    protected BaseListResponse readCachedResponse() {
        return loadCachedResponse();
    }

    /**
     * Returns without requesting when the fragment is detached or offline, with a long toast in
     * the offline case. The request object is built once and reused on later calls.
     */
    @Override
    protected void constructAndPerformRequest(boolean clearCache, boolean showLoadingDialog) {
        if (getActivity() == null) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
            return;
        }
        if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unkown);
            return;
        }
        responseCallback = getResponseCallback();
        if (listRequest == null) {
            listRequest = new AddTextCellListRequest(this, responseCallback) {
                private File cacheFile;

                // Responses are cached in the context's cache directory under the same file name
                // that loadCachedResponse reads.
                @Override
                public File cacheResponseFile() {
                    if (cacheFile == null) {
                        cacheFile = new File(getContext().getCacheDir(), PublishTextTemplateFragment.this.getCacheFilename());
                    }
                    return cacheFile;
                }

                @Override
                public boolean isNeedCache() {
                    return true;
                }

            };
        }
        listRequest.perform();
    }

    /**
     * Only the positive button leaves the screen, through finishToPublisher; the negative button
     * and cancelling just dismiss. Nothing is shown when the fragment is detached.
     */
    protected void showCancelDialog() {
        if (getActivity() != null) {
            BaseDialog dialog = new PapaDialogBuilder(this.getActivity()).setTitle(R.string.addtext_cancel_title)
                    .setMessage(R.string.addtext_cancel_content)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finishToPublisher();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Clears every other cell's selection first, then acts only if the clicked cell is not already
     * selected, so tapping the selected cell changes nothing. The default cell uses its local
     * background and colour resource. Other cells get a transparent placeholder and then load
     * their background URL, with the text colour parsed from their ARGB string; Color.parseColor
     * throws if it cannot parse that string.
     */
    @Override
    public void OnItemClickListener(AddTextCellInfo cellInfo) {
        if (cellInfo != null) {
            for (AddTextCellInfo item : allCellInfos) {
                if (cellInfo != item) {
                    item.setSelect(0);
                }
            }
            if (cellInfo.getSelect() != 1) {
                selectedCellInfo = cellInfo;
                cellInfo.setSelect(1);
                int color = 0;
                if (cellInfo.isDefaultInfo()) {	//选择的是默认无底图的item
                    imageView.setImageResource(cellInfo.getBgRes());
                    color = getResources().getColor(cellInfo.getFontColorRes());
                } else {
                    imageView.setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));
                    imageView.setUrl(cellInfo.getBgImage());
                    color = Color.parseColor(cellInfo.getFontColorARGB());
                }
                // The placeholder's hint colour changes only while it is showing.
                if (placeholderText.getVisibility() == View.VISIBLE) {
                    placeholderText.setHintTextColor(color);
                }
                inputEditText.setTextColor(color);
                inputEditText.setHintTextColor(color);

                // The same list is applied again so the adapter redraws the new selection marks.
                applyCellInfos(allCellInfos);
            }
        }
    }

    @Override
    protected String getCacheFilename() {
        return CACHED_FILENAME;
    }

    /**
     * Returns null when no cache file exists yet, as on a first launch.
     */
    protected AddTextCellListResponse loadCachedResponse() {
        File cacheFile = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
        if (cacheFile != null && cacheFile.exists()) {
            return AddTextCellListResponse.loadSerializedList(cacheFile);
        }
        return null;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {

            @Override
            public View customViewLeft(LayoutInflater inflater, ViewGroup container) {
                View view = inflater.inflate(R.layout.actionbar_text, container);
                // The left button always goes through the same exit logic as the back key.
                cancelButton = (ActionbarButton) view.findViewById(R.id.actionbar_compose);
                cancelButton.setText(R.string.cancel);
                cancelButton.setEnabled(true);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleBackPress();
                    }
                });

                return view;
            }

            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup container) {
                View view = inflater.inflate(R.layout.actionbar_text, container);
                doneButton = (ActionbarButton) view.findViewById(R.id.actionbar_compose);
                doneButton.setText(R.string.done);
                doneButton.setEnabled(true);
                // Enabling the button and then calling setDoneEnabled(false) leaves it disabled,
                // because its text is not addtext_ok at this point.
                setDoneEnabled(false);
                doneButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // While the keyboard is up, the button only hides it; the layout then
                        // grows, and the resize listener turns that into done mode.
                        if (isDoneMode()) {
                            hideKeyboard();
                        } else if (TextUtils.isEmpty(getInputText())) {
                            Toaster.toastShort(R.string.no_content);
                        } else if (imageView.getDrawable() == null) {    //若无背景图
                            Toaster.toastShort(R.string.no_image_bg);
                        } else {
                            // Disabling done and removing focus first keeps the cursor out of the
                            // rendered image and blocks a second tap until the task ends.
                            setDoneEnabled(false);
                            inputEditText.clearFocus();        //clear cursor
                            inputEditText.setFocusable(false);
                            saveImageAndPublish();
                        }
                    }
                });
                return view;
            }

            @Override
            public boolean showBackButton() {
                return false;
            }

            @Override
            public String getTitle() {
                return AppContext.getContext().getResources().getString(R.string.title_add_text);
            }
        };
    }

    @Override
    public boolean isInterceptKey(KeyEvent event) {
        // Only the key-down event of the back key is consumed; key-up events and other keys pass
        // through.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return onBackPressed();
        }
        return false;
    }

    /**
     * Always reports the press as handled, after running the same exit logic as the cancel button.
     */
    @Override
    public boolean onBackPressed() {
        handleBackPress();
        super.onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen width is read here, before onCreateView sizes the square views with it.
        screenWidth = ViewUtils.getScreenWidthPixels();
        ImageSize imageSize = chooseImageSize();
        // The chosen size is handed to Variables before any cell is shown.
        Variables.setAddTextImageSize(imageSize);
        adjustColumnCount();
        // The title array decides how many tag ids exist. Each id is the negated one-based index
        // as a string, so three titles give "-1", "-2" and "-3".
        titles = AppContext.getContext().getResources().getStringArray(R.array.addtext_image_info);
        int count = titles.length;
        tagIds = new String[count];
        for (int i = 0; i < count; i++) {
            tagIds[i] = String.valueOf(-(i + 1));
        }
        final Bundle bundle = getArguments();
        if (bundle != null) {
            fromPaCamera = bundle.getBoolean(ARGUMENTS_FROM_PACAMERA, false);
            Object object = bundle.getSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS");
            if (object != null) {
                // Unchecked cast; the argument must hold a HashSet of strings.
                pendingTags = (HashSet<String>) object;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (ResizeFrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_camera_add_text, null);
        final ImageView topLayout = (ImageView) rootLayout.findViewById(R.id.top_layout);
        // The top strip is sized to the status bar height. Outside the camera flow it stays
        // visible for hintDelayMs, 300 ms, before hiding.
        int statusHeight = ViewUtils.getStatusHeight();
        topLayout.getLayoutParams().height = statusHeight;
        if (fromPaCamera) {
            topLayout.setVisibility(View.GONE);
        } else {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    topLayout.setVisibility(View.GONE);
                }
            }, hintDelayMs);
        }

        bottomLine = (LinearLayout) rootLayout.findViewById(R.id.bottom_line);
        setupResizeListener();
        contentContainer = (ViewGroup) rootLayout.findViewById(R.id.add_text_content);
        imageView = (PaImageView) rootLayout.findViewById(R.id.image_view);
        imageView.setImageResource(getDefaultCellInfo().getBgRes());
        placeholderText = (TextView) rootLayout.findViewById(R.id.text);
        inputEditText = (EditText) rootLayout.findViewById(R.id.shareEditText);
        // The first tap swaps the placeholder for the editor, ends preview mode so keyboard
        // resizes start switching modes, and opens the keyboard.
        placeholderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewMode = false;
                inputEditText.setVisibility(View.VISIBLE);
                inputEditText.requestFocus();
                placeholderText.setVisibility(View.GONE);
                showKeyboard();
                showDoneMode();
            }
        });
        inputEditText.addTextChangedListener(new LengthLimitWatcher());
        // The background, the editor and the placeholder are all made square at screen width.
        imageView.getLayoutParams().height = screenWidth;
        inputEditText.getLayoutParams().height = screenWidth;
        placeholderText.getLayoutParams().height = screenWidth;
        // The line limit is how many lines fit in the square after vertical padding. For example,
        // a 1080 px width, 40 px of padding and a 60 px line height give 1040 / 60 = 17 lines,
        // rounded down.
        usableHeight = screenWidth - (inputEditText.getPaddingBottom() + inputEditText.getPaddingTop());
        maxLines = usableHeight / inputEditText.getLineHeight();
        inputEditText.setLines(maxLines);
        viewPager = (ViewPager) rootLayout.findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) rootLayout.findViewById(R.id.indicator);
        // The adapter receives the shared list, so later setData calls and selection changes go
        // through it.
        pagerAdapter = new AddTextFragmentAdapter(getChildFragmentManager(), getAllCellInfos(), columnCount, gridDivisor, this);
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Base class setup runs after the layout is built; the view it returns is not used.
        super.onCreateView(inflater, container, savedInstanceState);
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen resets the action bar to done mode and hides the keyboard.
        showDoneMode();
        hideKeyboard();
    }

    /**
     * Keeps the text within maxLines by undoing part of the change that made it overflow.
     */
    private class LengthLimitWatcher implements TextWatcher {
        private boolean programmaticChange = false;		//内容是否由程序设置(true)而非用户输入(false)
        private int lastChangeCount;                    //最近一次用户输入新增的字符数

        /**
         * Records how many characters a user edit inserts; programmatic setText calls are not
         * recorded.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!programmaticChange) {
                lastChangeCount = after;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // With a collapsed cursor inside the text, the one character before the cursor is
            // removed: "abcd" with the cursor at 2 becomes "acd". Otherwise, for example when
            // typing or pasting at the end, half the last insert is cut from the end, at least one
            // character, so a 10-character paste loses 5.
            if (inputEditText.getLineCount() > maxLines) {
                String pureText = s.toString();
                int position = inputEditText.getSelectionStart();
                String str = null;
                if (position == inputEditText.getSelectionEnd() && position < pureText.length() && position >= 1) {
                    str = pureText.substring(0, position - 1) + pureText.substring(position);
                } else {
                    lastChangeCount /= 2;
                    if (lastChangeCount <= 1) {
                        lastChangeCount = 1;
                    }
                    str = pureText.substring(0, s.length() - lastChangeCount);
                }
                // setText re-enters this watcher, and the flag stops beforeTextChanged from
                // overwriting lastChangeCount. If the re-entered pass still sees too many lines,
                // it halves the same count again: 5, then 2, then 1.
                programmaticChange = true;				//程序更改内容，beforeTextChanged不记录本次变化
                inputEditText.setText(str);
                if (programmaticChange) {
                    Toaster.toastShort(R.string.addtext_edit_too_long);
                }
                programmaticChange = false;
                // After trimming, the cursor moves to the end, whatever its earlier position.
                inputEditText.setSelection(inputEditText.getText().length());
            }
            // Done follows whether any raw text exists, except that setDoneEnabled keeps it on in
            // edit mode.
            setDoneEnabled(s.length() > 0);
        }
    }

    private class AddTextListCallback extends AbstractStreamingApiCallbacks<AddTextCellListResponse> {
        /**
         * A response is used only when it is non-null, has a list part and arrives while the
         * fragment is resumed; handleLoadedCells also drops empty lists.
         */
        @Override
        protected void onSuccess2(AddTextCellListResponse response) {
            if (response != null && isResumed() && response.getLooseListResponse() != null) {
                List<AddTextCellInfo> list = response.getLooseListResponse().getList();
                handleLoadedCells(list);
            }
        }
    }
}
