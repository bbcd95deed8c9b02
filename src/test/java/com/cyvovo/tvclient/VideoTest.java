/*
 * Tests the video channel, reached through MainActivity's left menu. openChannel and openTile
 * click through to the category tiles and then a category's grid, waiting until
 * ProductTest.loading is false. click selects grid items the way the remote does. Playback is
 * faked on Robolectric's ShadowVideoView: prepared sets a 100 s duration and the seek flags, then
 * fires the app's prepared listener. Each player prepared is kept in players so the After method
 * stops it. Tests that edit shared Store entries restore them in finally blocks.
 */
package com.cyvovo.tvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.cyvovo.stub.Store;
import com.cyvovo.tvclient.page.VideoPage;
import com.cyvovo.tvclient.util.video.FullScreenActivity;
import com.cyvovo.tvclient.util.video.LoadStatusView;
import com.cyvovo.tvclient.util.video.NumberPickerView;
import com.cyvovo.tvclient.util.video.VideoViewPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The video channel: categories, a category's videos, the player, full screen. */
public class VideoTest extends AppTest {
    /**
     * Every played path is this prefix plus the video's file name; for example, the second item of
     * category 1 plays "v102.mp4".
     */
    static final String MEDIA = "http://api.shop.example/video/";
    /**
     * The toast text the app shows when a video's address cannot be fetched; tests compare against
     * it.
     */
    static final String FAIL = "视频地址获取失败，请重试！";
    /**
     * Every player prepared in the current test, so stopPlayers can stop its timer and its
     * playback after the test.
     */
    private final List<VideoViewPlayer> players = new ArrayList<VideoViewPlayer>();

    @After
    public void stopPlayers() {
        for (VideoViewPlayer p : players) {
            p.stopTimer();
            p.stop();
        }
    }

    /** The left menu's video channel, its categories bound to the tiles. */
    static MainActivity openChannel() throws Exception {
        // The fifth menu entry (index 4) is the video channel. The wait needs tile btn1 to exist
        // and carry its category tag, and loading to be over.
        final MainActivity main = startMain();
        ((ViewGroup) main.findViewById(R.id.body_menu)).getChildAt(4).performClick();
        waitFor(() -> main.findViewById(R.id.btn1) != null && main.findViewById(R.id.btn1).getTag() != null
                && !ProductTest.loading(main));
        return main;
    }

    /** Opens the tile's category and waits for its videos. */
    static GridView openTile(final MainActivity main, int tileId) throws Exception {
        main.findViewById(tileId).performClick();
        // Waits for laid-out grid children, not just an adapter, because click works on visible
        // cells.
        waitFor(() -> main.findViewById(R.id.gridview_video) != null
                && ((GridView) main.findViewById(R.id.gridview_video)).getChildCount() > 0 && !ProductTest.loading(main));
        return (GridView) main.findViewById(R.id.gridview_video);
    }

    static int bg(View v) {
        // Gives the resource id the background was created from, or 0 with no background. Tests
        // compare a highlighted cell with R.drawable.b1 and a plain cell with 0.
        return v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static ShadowVideoView video(View player) {
        return shadowOf((VideoView) player.findViewById(R.id.view_video));
    }

    /** The device's player has opened the stream: a 100 s video that can pause and seek. */
    VideoViewPlayer prepared(View root, int playerId) throws Exception {
        VideoViewPlayer p = (VideoViewPlayer) root.findViewById(playerId);
        players.add(p);
        VideoView v = (VideoView) p.findViewById(R.id.view_video);
        // With a 100000 ms duration, the bar's percent equals seconds: a seek to 30000 shows 30.
        shadowOf(v).setDuration(100000);
        // The view's seek flags are private fields, so reflection sets them to make the video
        // seekable both ways.
        ReflectionHelpers.setField(v, "mCanSeekBack", true);
        ReflectionHelpers.setField(v, "mCanSeekForward", true);
        // Fires the app's own prepared listener by hand, with null since no media player exists.
        // The wait then needs the loading overlay gone and playback started.
        shadowOf(v).getOnPreparedListener().onPrepared(null);
        waitFor(() -> !p.isVideoLoading() && v.isPlaying());
        return p;
    }

    /** Clicks the grid's item at position, as the remote's OK does. */
    static void click(GridView grid, int position) {
        // getChildAt counts only visible cells, so the adapter position is shifted by the first
        // visible one; for example, position 9 with first visible 4 is child 5.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, position, position);
    }

    @Test
    public void channelListsCategoriesAndTheirVideos() throws Exception {
        final MainActivity main = openChannel();
        // currentPageId holds the layout of the page on screen.
        assertEquals(R.layout.video_first_page, main.currentPageId);
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear).getVisibility());
        // Each tile is tagged with its category's map, in order: btn6 carries TYPE_ID "6".
        assertEquals("6", ((Map<?, ?>) main.findViewById(R.id.btn6).getTag()).get("TYPE_ID"));

        GridView grid = openTile(main, R.id.btn2);
        assertEquals(R.layout.fragment_video_page, main.currentPageId);
        // btn2's category holds exactly these two videos.
        assertEquals(2, grid.getAdapter().getCount());
        List<String> shown = texts(grid);
        assertTrue(shown.toString(), shown.contains("Bordeaux in spring") && shown.contains("Harvest in Napa"));

        // the page's Back button returns to the categories
        main.findViewById(R.id.btn_back).performClick();
        // Back reloads the categories, so the test waits for the first page's layout, a tagged
        // btn1 and no loading.
        waitFor(() -> main.currentPageId == R.layout.video_first_page && main.findViewById(R.id.btn1).getTag() != null
                && !ProductTest.loading(main));
    }

    @Test
    public void choosingAVideoPlaysItAndTheButtonsDriveIt() throws Exception {
        MainActivity main = openChannel();
        GridView grid = openTile(main, R.id.btn1);
        assertEquals(10, grid.getAdapter().getCount());
        View playerView = main.findViewById(R.id.view_video_player);
        click(grid, 1);
        // Position 1 of category 1 is v102. The clicked cell gets the b1 background, and cell 0
        // has none.
        waitFor(() -> (MEDIA + "v102.mp4").equals(video(playerView).getVideoPath()));
        assertEquals(R.drawable.b1, bg(grid.getChildAt(1)));
        assertEquals(0, bg(grid.getChildAt(0)));

        VideoViewPlayer player = prepared(main.getWindow().getDecorView(), R.id.view_video_player);
        View play = main.findViewById(R.id.btn_plays);
        // While the video plays, the button shows the pause drawable; each press flips both the
        // video state and the drawable.
        assertEquals(R.drawable.selector_btn_pause, bg(play));
        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
        assertEquals(R.drawable.selector_btn_play, bg(play));
        play.performClick();
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
        // the video that plays chosen again: the loading overlay goes, the buttons still work
        click(grid, 1);
        settle();
        // Choosing the playing video again must not leave the loading overlay up.
        assertFalse(player.isVideoLoading());

        // the progress bar follows the position; FF and RW step 2 % of the length
        final SeekBar bar = (SeekBar) player.findViewById(R.id.seekBar);
        main.findViewById(R.id.btn_rws).performClick(); // at the start: nothing to go back to
        ((VideoView) player.findViewById(R.id.view_video)).seekTo(30000);
        // 30000 ms of a 100 s video is 30 on the bar.
        waitFor(() -> bar.getProgress() == 30);
        main.findViewById(R.id.btn_fforwards).performClick();
        // One FF step is 2 % of 100000 ms, that is 2000: 30000 becomes 32000. Two RW steps then
        // give 28000, and the bar shows 28.
        assertEquals(32000, ((VideoView) player.findViewById(R.id.view_video)).getCurrentPosition());
        main.findViewById(R.id.btn_rws).performClick();
        main.findViewById(R.id.btn_rws).performClick();
        assertEquals(28000, ((VideoView) player.findViewById(R.id.view_video)).getCurrentPosition());
        assertEquals(28, bar.getProgress());
        // another video: its bar follows its own position, behind the last step's
        click(grid, 2);
        waitFor(() -> (MEDIA + "v103.mp4").equals(video(playerView).getVideoPath()));
        // The same player view is prepared again for v103, so player still refers to it.
        prepared(main.getWindow().getDecorView(), R.id.view_video_player);
        ((VideoView) player.findViewById(R.id.view_video)).seekTo(10000);
        // The bar now tracks the new video: a seek to 10 s shows 10.
        waitFor(() -> bar.getProgress() == 10);
    }

    @Test
    public void bannerVideoPlaysTheChosenVideoByItself() throws Exception {
        final MainActivity main = startMain();
        Gallery gallery = (Gallery) main.findViewById(R.id.gallery_flow);
        int at = 0; // the banner of the video channel (type 5, channelType 4): TYPE_ID 1, CHANNEL_ID 1
        // The ad's parameters are JSON text inside ad_source_url. Matching the channelType
        // substring finds the video banner wherever it sits in the gallery.
        while (!String.valueOf(((Map<?, ?>) gallery.getAdapter().getItem(at)).get("ad_source_url")).contains("\"channelType\": \"4\"")) {
            at++;
        }
        gallery.performItemClick(null, at, at);
        waitFor(() -> main.findViewById(R.id.view_video_player) != null
                && (MEDIA + "v101.mp4").equals(video(main.findViewById(R.id.view_video_player)).getVideoPath()));
        // The banner switches the left menu to the video entry (index 4) and highlights cell 0,
        // since v101 is the first video.
        assertTrue(((RadioButton) ((ViewGroup) main.findViewById(R.id.body_menu)).getChildAt(4)).isChecked());
        assertEquals(R.drawable.b1, bg(((GridView) main.findViewById(R.id.gridview_video)).getChildAt(0)));
    }

    @Test
    public void bannerVideoBelowTheFirstCellsPlaysToo() throws Exception {
        // Points carousel "113" ad "7" at CHANNEL_ID "10", which plays v110, the tenth video, out
        // of the first visible cells. The finally block restores it, because the Store is shared
        // across tests.
        JSONObject ad = Store.get().map("carousels").getJSONObject("113").getJSONObject("7");
        String param = ad.getString("ad_source_url");
        ad.put("ad_source_url", param.replace("\"CHANNEL_ID\": \"1\"", "\"CHANNEL_ID\": \"10\""));
        try {
            final MainActivity main = startMain();
            Gallery gallery = (Gallery) main.findViewById(R.id.gallery_flow);
            int at = 0;
            while (!String.valueOf(((Map<?, ?>) gallery.getAdapter().getItem(at)).get("ad_source_url")).contains("\"channelType\": \"4\"")) {
                at++;
            }
            gallery.performItemClick(null, at, at);
            waitFor(() -> main.findViewById(R.id.view_video_player) != null
                    && (MEDIA + "v110.mp4").equals(video(main.findViewById(R.id.view_video_player)).getVideoPath()));
        } finally {
            ad.put("ad_source_url", param);
        }
    }

    @Test
    public void playerPartsSetFromCodeDoWhatTheySay() throws Exception {
        MainActivity main = openChannel();
        openTile(main, R.id.btn1);
        // the controller the page hid, shown again: the video takes the keys
        VideoViewPlayer player = (VideoViewPlayer) main.findViewById(R.id.view_video_player);
        player.setIsShowController(true);
        // Showing the controller hands focus to the VideoView inside the player.
        assertTrue(player.findViewById(R.id.view_video).isFocused());
        // a loading view made in code shows its state
        LoadStatusView status = new LoadStatusView(main);
        status.showLoadingStatus();
        assertTrue(status.isLoading);
        // the picker gives back the number set on it
        NumberPickerView picker = new NumberPickerView(main);
        picker.setValue(5);
        assertEquals(5, picker.getValue());
    }

    @Test
    public void videoPageFromABannerListsAndPlays() throws Exception {
        final MainActivity main = startMain();
        // as the banners (channelType 6) open it: with the ad's param
        main.setLeftCheckByIndex(4);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("TYPE_ID", "1");
        // The page is built straight from a param carrying only TYPE_ID "1", skipping the tiles,
        // and init loads its videos.
        new VideoPage(main, param).init();
        waitFor(() -> ((GridView) main.findViewById(R.id.gridview_video)).getChildCount() > 0 && !ProductTest.loading(main));
        final GridView grid = (GridView) main.findViewById(R.id.gridview_video);
        assertEquals(10, grid.getAdapter().getCount());
        // Opened this way, the page's row container stays empty.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.videoPageRowContainer)).getChildCount());
        click(grid, 2);
        waitFor(() -> (MEDIA + "v103.mp4").equals(video(main.findViewById(R.id.view_video_player)).getVideoPath()));
        // Position 2 plays v103, and its cell is the one highlighted.
        assertEquals(R.drawable.b1, bg(grid.getChildAt(2)));
        prepared(main.getWindow().getDecorView(), R.id.view_video_player);
        main.findViewById(R.id.btn_plays).performClick();
        assertEquals(ShadowVideoView.PAUSE, video(main.findViewById(R.id.view_video_player)).getCurrentVideoState());

        // The grid takes focus and then selects the last item, so it scrolls until position 9 is
        // the last visible one.
        grid.requestFocus();
        grid.setSelection(9);
        waitFor(() -> grid.getFirstVisiblePosition() > 0 && grid.getLastVisiblePosition() == 9);
        click(grid, 9);
        // Cell 9 is found through the scroll offset; child 0 now shows another position and must
        // be plain, so the highlight follows the position, not a reused view.
        assertEquals(R.drawable.b1, bg(grid.getChildAt(9 - grid.getFirstVisiblePosition())));
        assertEquals(0, bg(grid.getChildAt(0)));
    }

    @Test
    public void fullScreenGoesOnFromThePositionAndHandsItBack() throws Exception {
        MainActivity main = openChannel();
        GridView grid = openTile(main, R.id.btn1);
        click(grid, 0);
        View playerView = main.findViewById(R.id.view_video_player);
        waitFor(() -> video(playerView).getVideoPath() != null);
        VideoViewPlayer player = prepared(main.getWindow().getDecorView(), R.id.view_video_player);
        ((VideoView) player.findViewById(R.id.view_video)).seekTo(40000);

        main.findViewById(R.id.btn_fall_screens).performClick();
        // MainActivity starts full screen for a result with request code 100. It passes the path
        // as "url" and the current position as "seek".
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, sent.requestCode);
        assertEquals(MEDIA + "v101.mp4", sent.intent.getStringExtra("url"));
        assertEquals(40000, sent.intent.getIntExtra("seek", 0));

        // Robolectric only records the start, so the test builds FullScreenActivity from the
        // recorded intent itself.
        ActivityController<FullScreenActivity> c = Robolectric.buildActivity(FullScreenActivity.class, sent.intent).setup();
        FullScreenActivity full = c.get();
        ShadowVideoView fv = video(full.findViewById(R.id.view_video_player_full));
        assertEquals(MEDIA + "v101.mp4", fv.getVideoPath());
        // Full screen resumes from the passed position, 40000 ms.
        assertEquals(40000, ((VideoView) full.findViewById(R.id.view_video)).getCurrentPosition());
        prepared(full.getWindow().getDecorView(), R.id.view_video_player_full);
        ((VideoView) full.findViewById(R.id.view_video)).seekTo(55000);
        SeekBar fullBar = (SeekBar) full.findViewById(R.id.seekBar);
        waitFor(() -> fullBar.getProgress() == 55);
        c.pause().stop(); // Home, then back to the app
        c.restart().start().resume();
        assertEquals(ShadowVideoView.START, fv.getCurrentVideoState()); // it plays on
        // Back finishes full screen with RESULT_OK and its position, 55000, in "seek".
        full.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(full.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
        Intent back = shadowOf(full).getResultIntent();
        assertEquals(55000, back.getIntExtra("seek", 0));
        c.pause().stop().destroy();

        // Hands the result to MainActivity as the system would, and the small player moves to
        // 55000.
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, back);
        assertEquals(55000, ((VideoView) player.findViewById(R.id.view_video)).getCurrentPosition());

        // no address to play: says so and plays nothing
        FullScreenActivity none = Robolectric.buildActivity(FullScreenActivity.class,
                new Intent(main, FullScreenActivity.class)).setup().get();
        // An intent without a "url" extra gives the no-address toast, and no path is set.
        assertEquals("无法获取播放地址！", ShadowToast.getTextOfLatestToast());
        assertNull(video(none.findViewById(R.id.view_video_player_full)).getVideoPath());
    }

    /**
     * Finds the Store video entry with this VU, or null; the entries are edited in place, so tests
     * restore them.
     */
    static JSONObject stubVideo(String vu) throws Exception {
        JSONArray videos = Store.get().list("videos");
        for (int i = 0; i < videos.length(); i++) {
            if (vu.equals(videos.getJSONObject(i).getString("VU"))) {
                return videos.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void replayAndAScrolledGridKeepTheRightState() throws Exception {
        MainActivity main = openChannel();
        final GridView grid = openTile(main, R.id.btn1);
        View playerView = main.findViewById(R.id.view_video_player);
        click(grid, 0);
        waitFor(() -> video(playerView).getVideoPath() != null);
        prepared(main.getWindow().getDecorView(), R.id.view_video_player);
        // Fires completion by hand: the button shows play, and a press starts the video over in
        // the loading state, so prepared is needed again.
        video(playerView).getOnCompletionListener().onCompletion(null);
        View play = main.findViewById(R.id.btn_plays);
        assertEquals(R.drawable.selector_btn_play, bg(play));
        play.performClick(); // plays it again from the start
        assertTrue(((VideoViewPlayer) playerView).isVideoLoading());
        prepared(main.getWindow().getDecorView(), R.id.view_video_player);
        play.performClick(); // the first press pauses
        assertEquals(ShadowVideoView.PAUSE, video(playerView).getCurrentVideoState());
        assertEquals(R.drawable.selector_btn_play, bg(play));

        // the grid scrolled: the clicked cell is the one highlighted
        grid.requestFocus();
        grid.setSelection(9);
        waitFor(() -> grid.getFirstVisiblePosition() > 0 && grid.getLastVisiblePosition() == 9);
        click(grid, 9);
        int first = grid.getFirstVisiblePosition();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Every visible cell is checked: only position 9 carries b1.
            assertEquals("cell " + (first + i), first + i == 9 ? R.drawable.b1 : 0, bg(grid.getChildAt(i)));
        }
        // chosen while paused: it plays, and the first press pauses it
        waitFor(() -> (MEDIA + "v110.mp4").equals(video(playerView).getVideoPath()));
        prepared(main.getWindow().getDecorView(), R.id.view_video_player);
        // Chosen while paused, the new video plays, so the first press pauses it.
        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, video(playerView).getCurrentVideoState());
    }

    @Test
    public void moreCategoriesThanTilesStillCloseTheLoadingDialog() throws Exception {
        // Adds a seventh category, one more than the six tiles, and removes it in finally.
        JSONArray types = Store.get().list("video_types");
        types.put(new JSONObject().put("TYPE_ID", "7").put("TYPE_NAME", "Extra"));
        try {
            MainActivity main = openChannel();
            assertFalse(ProductTest.loading(main));
            // The extra category does not shift the tiles: btn1 still holds TYPE_ID "1".
            assertEquals("1", ((Map<?, ?>) main.findViewById(R.id.btn1).getTag()).get("TYPE_ID"));
        } finally {
            types.remove(types.length() - 1);
        }
    }

    @Test
    public void aVideoWithoutAddressOrGoneSaysSo() throws Exception {
        MainActivity main = openChannel();
        GridView grid = openTile(main, R.id.btn3);
        View playerView = main.findViewById(R.id.view_video_player);
        // v301 is the first video in btn3's category.
        JSONObject v301 = stubVideo("v301");
        try {
            v301.put("FILE", "video/none.mp4"); // its file is not there (yet)
            click(grid, 0);
            waitFor(() -> FAIL.equals(ShadowToast.getTextOfLatestToast()));
            // Clears the first toast, so the next wait needs a new one.
            ShadowToast.reset();
            v301.put("VU", "v301-gone"); // withdrawn after the list was shown
            click(grid, 0);
            waitFor(() -> FAIL.equals(ShadowToast.getTextOfLatestToast()));
            // Neither failed click gave the player a path.
            assertNull(video(playerView).getVideoPath());
        } finally {
            // Puts back both fields edited above, so later tests see the original v301.
            v301.put("VU", "v301").put("FILE", "video/v301.mp4");
        }
    }
}
