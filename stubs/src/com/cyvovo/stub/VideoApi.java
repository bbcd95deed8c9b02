/*
 * Part of the stand-in for the shop's server (see StubServer): the video channel. The categories
 * come from stubs/data/video_types.json, the videos from stubs/data/videos.json (TYPE_ID, TITLE,
 * DESC, THUMBNAIL picture, FILE). A video's address is that of its FILE under stubs/data/files,
 * which this server serves; the files are placeholders, as playback runs on the host's shadows.
 */
package com.cyvovo.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public class VideoApi {

    /** Where the video files are served: this server, under stubs/data/files. */
    static final String MEDIA = "http://api.shop.example/";
    /** The pictures' host, as for every other picture. */
    static final String IMAGES = "http://img0.store.example/";

    static void register(StubServer s) {
        s.on("/api/web/searchVideoType.json", r -> {
            JSONArray out = new JSONArray();
            JSONArray types = Store.get().list("video_types");
            for (int i = 0; i < types.length(); i++) {
                JSONObject t = types.getJSONObject(i);
                out.put(new JSONObject().put("TYPE_ID", t.getString("TYPE_ID")).put("TYPE_NAME", t.getString("TYPE_NAME")));
            }
            return StubServer.ok(out);
        });
        // one list URL per category: searchVideoListByVideoTypeId1.json .. 6
        for (int n = 1; n <= 6; n++) {
            final String type = String.valueOf(n);
            s.on("/api/web/searchVideoListByVideoTypeId" + n + ".json", r -> {
                JSONArray out = new JSONArray();
                JSONArray videos = Store.get().list("videos");
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject v = videos.getJSONObject(i);
                    if (type.equals(v.getString("TYPE_ID"))) {
                        out.put(new JSONObject().put("VU", v.getString("VU")).put("TITLE", v.getString("TITLE"))
                                .put("DESC", v.getString("DESC")).put("THUMBNAIL", IMAGES + v.getString("THUMBNAIL")));
                    }
                }
                return StubServer.ok(out);
            });
        }
        // the same path on both hosts the app names (usercenter.shop / usercenter.tvclient)
        s.on("/api/web/query/getVideoUrl.json", r -> {
            JSONObject v = find(r.p("VU", ""));
            if (v == null) {
                return StubServer.fail("0", "没有该视频");
            }
            // a video whose file is not (yet) there has no address
            String file = v.optString("FILE", "");
            boolean there = !file.isEmpty() && new File(new File(StubServer.DATA, "files"), file).isFile();
            return StubServer.ok(StubServer.one(new JSONObject().put("VU", v.getString("VU"))
                    .put("VIDEO_URL", there ? MEDIA + file : "")));
        });
    }

    static JSONObject find(String vu) throws Exception {
        JSONArray videos = Store.get().list("videos");
        for (int i = 0; i < videos.length(); i++) {
            if (vu.equals(videos.getJSONObject(i).getString("VU"))) {
                return videos.getJSONObject(i);
            }
        }
        return null;
    }
}
