/*
 * Round-trips generated live room messages through bytes and checks that their fields, their
 * equality and their reflective field maps survive. A second test feeds cut-off bytes to the
 * parsers and expects InvalidProtocolBufferException each time, never a partly filled message.
 */
package me.papa.live.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The live room messages, named by protobuf-java's own classes, go through bytes and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveProtoTest {

    @Test
    public void roomChatAndRegisterMessagesRoundTrip() throws Exception {
        RoomChat.ChatToRoomMsg chat = RoomChat.ChatToRoomMsg.newBuilder()
                .setRoomId(10086L).setFromUserId(123456L).setContent("你好 live").build();
        // parseFrom rebuilds a new message from the serialized bytes only, so every check below
        // tests the wire form.
        RoomChat.ChatToRoomMsg chatBack = RoomChat.ChatToRoomMsg.parseFrom(chat.toByteArray());
        assertEquals(10086L, chatBack.getRoomId());
        assertEquals(123456L, chatBack.getFromUserId());
        assertEquals("你好 live", chatBack.getContent());
        // The reflection path reads the fields through the descriptor and the accessor table.
        assertEquals(3, chatBack.getAllFields().size());
        // Generated messages compare by field values, so the parsed copy equals the original.
        assertEquals(chat, chatBack);

        RoomChat.JoinRoomMsg join = RoomChat.JoinRoomMsg.newBuilder().setRoomId(7L).setUserId(-1L).build();
        // A negative id must survive too, and this path goes through a ByteString rather than a
        // byte array.
        assertEquals(join, RoomChat.JoinRoomMsg.parseFrom(join.toByteString()));

        ConnBasic.RegisterMsg register = ConnBasic.RegisterMsg.newBuilder().setUserId(987654321012L).build();
        ConnBasic.RegisterMsg registerBack = ConnBasic.RegisterMsg.parseFrom(register.toByteArray());
        assertEquals(987654321012L, registerBack.getUserId());
        // Only the user id is set, so the parsed message reports one present field.
        assertEquals(1, registerBack.getAllFields().size());
        assertEquals("RegisterMsg", ConnBasic.RegisterMsg.getDescriptor().getName());
    }

    @Test
    public void truncatedBytesFailAsInvalidProtocolBuffer() {
        byte[] bytes = RoomChat.ChatToRoomMsg.newBuilder().setContent("hello").build().toByteArray();
        // The content is the only field set and comes last, so dropping the final two bytes cuts
        // into its five bytes and its declared length runs past the end of the input.
        byte[] truncated = new byte[bytes.length - 2];
        System.arraycopy(bytes, 0, truncated, 0, truncated.length);
        try {
            RoomChat.ChatToRoomMsg.parseFrom(truncated);
            fail("truncated message parsed");
        } catch (InvalidProtocolBufferException expected) {
        }
        try {
            // A varint cut off before it ends, as the failure message says, must also be rejected.
            ConnBasic.RegisterMsg.parseFrom(new byte[] {8, (byte) 0x80});
            fail("truncated varint parsed");
        } catch (InvalidProtocolBufferException expected) {
        }
    }
}
