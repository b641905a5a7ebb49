/*
 * Builds and holds the lists of editor tool actions, one per editor type, as a lazily created
 * singleton. Filter actions come from twelve fixed asset paths. Background, object and text
 * actions come from the entries of an ASRResources object whose type number matches the
 * ASREditorType value. Every setResources call, including the one in the constructor when cached
 * resources exist, rebuilds these lists as new objects. addUserImage then edits the backgrounds
 * list in place, keeping a single user image at index 2, after the camera and roll entries.
 */
package com.jalleria.juventuscam.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.widget.Toast;

import com.belvadex.library.utils.ApplicationUtils;
import com.jalleria.juventuscam.R;
import com.jalleria.juventuscam.network.model.ASRResources;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ASREditorManager {

    // ============================================================================================
    // CONSTANTS SECTION
    // ============================================================================================

    private static final String EDITOR_FILTER_PATH = "editor/filters/";
    /**
     * Each name yields one filter action, in this order. The first two become
     * ASREditorActionFilterNONE and ASREditorActionFilterBN, so reordering changes which filters
     * get those actions.
     */
    private static final String EDITOR_FILTERS[] = {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12"};


    /**
     * Joined with EDITOR_FILTER_PATH and a filter name. For F3 the source path is
     * editor/filters/source/F3.acv and the icon path is editor/filters/icons/F3_small.png.
     */
    private static final String EDITOR_SOURCE_PATH = "source/";
    private static final String EDITOR_SOURCE_SUFFIX = "";
    private static final String EDITOR_SOURCE_FILTER_EXT = ".acv";


    private static final String EDITOR_ICON_PATH = "icons/";
    private static final String EDITOR_ICON_SUFFIX = "_small";
    private static final String EDITOR_ICON_EXT = ".png";

    // ============================================================================================
    // ENUM SECTION
    // ============================================================================================

    public enum ASREditorAction {
        ASREditorActionBackground,
        ASREditorActionCamera,
        ASREditorActionRoll,
        ASREditorActionUserImage,
        ASREditorActionFilterNONE,
        ASREditorActionFilter,
        ASREditorActionFilterBN,
        ASREditorActionSticker
    }

    public enum ASREditorType {
        /**
         * getAllActions matches the value against ASRResources.Data.type. Filters are built from
         * assets instead, so their -1 is never compared.
         */
        ASREditorTypeBackgrounds(1), ASREditorTypeFilters(-1), ASREditorTypeObjects(5), ASREditorTypeTexts(4);

        private int mValue;

        private ASREditorType(int value) {
            mValue = value;
        }

        protected int getValue() {
            return mValue;
        }
    }

    // ============================================================================================
    // PRIVATE VARIABLES SECTION
    // ============================================================================================

    private static ASREditorManager sInstance;
    private ASRResources mResources;


    /**
     * getToolActions returns these list objects directly, so callers see later addUserImage
     * insertions. A list obtained before setResources keeps its old contents, because that call
     * assigns new lists.
     */
    List<ASREditorToolAction> mBackgroundActions = new ArrayList<ASREditorToolAction>();
    List<ASREditorToolAction> mFilterActions = new ArrayList<ASREditorToolAction>();
    List<ASREditorToolAction> mPlayerActions = new ArrayList<ASREditorToolAction>();
    List<ASREditorToolAction> mObjectActions = new ArrayList<ASREditorToolAction>();
    List<ASREditorToolAction> mTextActions = new ArrayList<ASREditorToolAction>();

    /**
     * True once addUserImage has inserted an image into mBackgroundActions. It tells the next call
     * to replace index 2 instead of inserting beside the earlier image.
     */
    private boolean mHasUserImage = false;


    // ============================================================================================
    // PUBLIC METHODS SECTION
    // ============================================================================================

    /**
     * Constructor.
     */
    private ASREditorManager()
    {
        // Initialize resources from cache.
        ASRResources resources = ASRResources.getCurrent();
        // Seeds the new instance from ASRResources.getCurrent(). With nothing there, all lists
        // stay empty until setResources is called.
        if (resources != null) {
            if(ApplicationUtils.isDEBUG())
                Toast.makeText(ApplicationUtils.getApplication(), "Resources loaded from cache.", Toast.LENGTH_SHORT).show();

            setResources(resources);
        }

    }

    /**
     * getManager.
     *
     * @return The only ASREditorManager instance.
     */
    public static ASREditorManager getManager() {
        // Built on first use, so that first getManager call may already build every action list
        // from the resources returned by ASRResources.getCurrent().
        if (sInstance == null) {
            sInstance = new ASREditorManager();
        }
        return sInstance;
    }

    private void initActions() {
        // With null resources the existing lists are left as they are, and this check is what lets
        // getAllActions read mResources.data without its own null check.
        if (mResources != null) {
            mBackgroundActions = getAllActions(ASREditorType.ASREditorTypeBackgrounds);
            mFilterActions = getAllActions(ASREditorType.ASREditorTypeFilters);
            mObjectActions = getAllActions(ASREditorType.ASREditorTypeObjects);
            mTextActions = getAllActions(ASREditorType.ASREditorTypeTexts);
            mHasUserImage = false;
        }
    }

    /**
     * setResources.
     *
     * @param resources New resources object.
     */
    public void setResources(ASRResources resources) {
        mResources = resources;

        // Rebuilding replaces mBackgroundActions, so a user image added earlier is not carried
        // over, and the next one is inserted without removing a background.
        initActions();
    }


    /**
     * getToolActions.
     *
     * @param type Editor type.
     * @return Tool actions associated for the given editor type.
     */
    public List<ASREditorToolAction> getToolActions(ASREditorType type) {
        List<ASREditorToolAction> actions = null;

        switch (type) {
            case ASREditorTypeBackgrounds: {
                actions = mBackgroundActions;
            }
            break;
            case ASREditorTypeFilters: {
                actions = mFilterActions;
            }
            break;
            case ASREditorTypeObjects: {
                actions = mObjectActions;
            }
            break;
            case ASREditorTypeTexts: {
                actions = mTextActions;
            }
            break;
            default: {
                actions = new ArrayList<ASREditorToolAction>();
            }
        }

        return actions;
    }

    /**
     * getAllActions.
     *
     * @param type Editor type.
     * @return Returns all editor tools actions for the given editor type.
     */
    private List<ASREditorToolAction> getAllActions(ASREditorType type) {
        List<ASREditorToolAction> actions = new ArrayList<ASREditorToolAction>();

        // The do-while runs once per EDITOR_FILTERS entry, twelve in all, and needs the array to
        // be non-empty.
        if (type == ASREditorType.ASREditorTypeFilters) {
            int index = 0;
            int max = EDITOR_FILTERS.length;
            do {
                String filter = EDITOR_FILTERS[index];

                String iconPath = String.format("%s%s%s%s%s", EDITOR_FILTER_PATH, EDITOR_ICON_PATH, filter, EDITOR_ICON_SUFFIX, EDITOR_ICON_EXT);
                String sourcePath = String.format("%s%s%s%s%s", EDITOR_FILTER_PATH, EDITOR_SOURCE_PATH, filter, EDITOR_SOURCE_SUFFIX, EDITOR_SOURCE_FILTER_EXT);

                Bitmap bitmap = null;
                // A missing or unreadable icon asset leaves bitmap null, and the action is still
                // added with a null icon.
                try {
                    InputStream is = ApplicationUtils.getApplication().getAssets().open(iconPath);
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();

                } catch (IOException e) {
                }

                ASREditorToolAction action;
                if (index == 0) {
                    action = new ASREditorToolAction(type, ASREditorAction.ASREditorActionFilterNONE, bitmap, sourcePath);

                } else if (index == 1) {
                    action = new ASREditorToolAction(type, ASREditorAction.ASREditorActionFilterBN, bitmap, sourcePath);

                } else {
                    action = new ASREditorToolAction(type, ASREditorAction.ASREditorActionFilter, bitmap, sourcePath);
                }

                actions.add(action);
            } while (++index < max);
        } else {

            // Entries keep their order from mResources.data. Each uses small_resolution as icon
            // and full_resolution as source, and every matching type other than backgrounds
            // becomes a sticker action.
            for (ASRResources.Data data : mResources.data) {
                if (data.type == type.getValue()) {
                    ASREditorToolAction action;
                    if (type == ASREditorType.ASREditorTypeBackgrounds) {
                        action = new ASREditorToolAction(type, ASREditorAction.ASREditorActionBackground, data.small_resolution, data.full_resolution);

                    } else {
                        action = new ASREditorToolAction(type, ASREditorAction.ASREditorActionSticker, data.small_resolution, data.full_resolution);
                    }

                    actions.add(action);
                }
            }

            // Camera goes to index 0 and roll to index 1, so a backgrounds list always starts with
            // these two, and addUserImage relies on that when it inserts at index 2. Example:
            // background entries B1, B2 give [Camera, Roll, B1, B2].
            if (type == ASREditorType.ASREditorTypeBackgrounds) {
                Drawable icon = ApplicationUtils.getApplication().getResources().getDrawable(R.drawable.ic_camera);
                ASREditorToolAction action = new ASREditorToolAction(type, ASREditorAction.ASREditorActionCamera, icon, null);
                actions.add(0, action);

                icon = ApplicationUtils.getApplication().getResources().getDrawable(R.drawable.ic_roll);
                action = new ASREditorToolAction(type, ASREditorAction.ASREditorActionRoll, icon, null);
                actions.add(1, action);

            }


        }

        return actions;
    }

    /**
     * addUserImage.
     *
     * @param bitmap User image.
     */
    public void addUserImage(Bitmap bitmap) {
        if (bitmap != null) {

            // Scales and centre-crops the input to 640x640. OPTIONS_RECYCLE_INPUT lets it recycle
            // the passed bitmap, so callers should not reuse that bitmap. The result is the action
            // source, and the 200x200 icon is cut from it without recycling it.
            Bitmap result = ThumbnailUtils.extractThumbnail(bitmap, 640, 640, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            // Create a 200x200 small bitmap to add on backgrounds
            Bitmap icon = ThumbnailUtils.extractThumbnail(result, 200, 200, 0);

            ASREditorToolAction action = new ASREditorToolAction(ASREditorType.ASREditorTypeBackgrounds, ASREditorAction.ASREditorActionUserImage, icon, result);

            // Replaces rather than stacks. Starting from [Camera, Roll, B1], a first image gives
            // [Camera, Roll, U1, B1], and a second removes U1 to give [Camera, Roll, U2, B1].
            if (mHasUserImage && mBackgroundActions.size() > 2) {
                mBackgroundActions.remove(2);
            }

            mHasUserImage = true;

            mBackgroundActions.add(2, action);

            System.gc();
        }
    }


}
