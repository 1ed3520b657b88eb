/*
 * Checks ChatMsg two ways: a message written to a Parcel and read back keeps every field, and the
 * content getters parse the JSON that text, image and audio messages carry. png compresses a blank
 * Robolectric bitmap so the thumbnail path decodes real PNG bytes of a known size.
 */
package com.baidu.android.imsdk;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ChatMsgTest {

    /** A thumbnail as ChatFragment puts it into an image's content: PNG bytes in Base64. */
    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 has no effect; only the width and height matter to
        // the tests.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void messageSentToTheServiceComesBackWhole() throws Exception {
        byte[] thumb = png(8, 6);
        // NO_WRAP keeps the Base64 on one line, so the thumbnail is a single JSON string value.
        String content = new JSONObject().put("url", "http://127.0.0.1:8100/obj/1")
                .put("thumbnail", Base64.encodeToString(thumb, Base64.NO_WRAP)).toString();
        // The assertions below show the argument order: category 1, type 1, contacter 42, sender
        // 7, then content.
        ChatMsg msg = new ChatMsg(1, 1, 42L, 7L, content);
        msg.setRowId(12L);
        msg.setMsgId(99L);
        msg.setStatus(1);
        msg.setArrayIndex(3);
        msg.setImgUrl("file:///sdcard/a.jpg");

        Parcel parcel = Parcel.obtain();
        // The Parcel is rewound to position 0 before reading; without it the read would start past
        // the written data.
        parcel.writeParcelable(msg, 0);
        parcel.setDataPosition(0);
        ChatMsg back = parcel.readParcelable(ChatMsg.class.getClassLoader());
        parcel.recycle();

        assertEquals(12L, back.getRowId());
        assertEquals(99L, back.getMsgId());
        assertEquals(1, back.getStatus());
        assertEquals(1, back.getCategory());
        assertEquals(1, back.getMsgType());
        assertEquals(42L, back.getContacter());
        assertEquals(7L, back.getFromUser());
        assertEquals(content, back.getMsgContent());
        assertEquals(3, back.getArrayIndex());
        // The notify command is never set, so -1 is its default carried through the parcel.
        assertEquals(-1, back.getNotifyCmd());
        assertEquals("file:///sdcard/a.jpg", back.getImgUrl());
        // The thumbnail is decoded from the content's Base64, so its width matches the 8 passed to
        // png.
        assertEquals(8, back.getImgThumbnail().getWidth());
        // A new message has row id -1 until one is set, and null content is accepted by the
        // constructor.
        assertEquals(-1L, new ChatMsg(0, 0, 1L, 2L, null).getRowId());
    }

    @Test
    public void contentGettersReadWhatTheAppWrites() throws Exception {
        ChatMsg text = new ChatMsg(0, 0, 1L, 2L, new JSONObject().put("text", "hi there").toString());
        assertEquals("hi there", text.getTextContent());
        // Text content has no thumbnail key, so no bitmap is returned.
        assertNull(text.getImgThumbnail());

        byte[] thumb = png(20, 10);
        ChatMsg img = new ChatMsg(0, 1, 1L, 2L, new JSONObject().put("url", "http://h/img")
                .put("thumbnail", Base64.encodeToString(thumb, Base64.NO_WRAP)).toString());
        // Here setImgUrl was never called, so the url is read from the content's "url" key.
        assertEquals("http://h/img", img.getImgUrl());
        Bitmap bitmap = img.getImgThumbnail();
        assertNotNull(bitmap);
        assertEquals(20, bitmap.getWidth());
        assertEquals(10, bitmap.getHeight());

        ChatMsg audio = new ChatMsg(0, 2, 1L, 2L, new JSONObject().put("url", "http://h/a.amr")
                .put("format", 1).put("duration", 5).toString());
        assertEquals("http://h/a.amr", audio.getAudioUrl());
        assertEquals(5, audio.getAudioDuration());
    }
}
