package me.papa.live.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

public final class RoomChat {
    private static GeneratedMessageV3.FieldAccessorTable joinRoomMsgFieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;
    private static Descriptors.Descriptor chatToRoomMsgDescriptor;
    private static Descriptors.Descriptor joinRoomMsgDescriptor;
    private static GeneratedMessageV3.FieldAccessorTable chatToRoomMsgFieldAccessorTable;

    public static final class ChatToRoomMsg extends GeneratedMessageV3 implements ChatToRoomMsgOrBuilder {
        public static ChatToRoomMsg parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return ChatToRoomMsg.PARSER.parseFrom(data);
        }

        public static ChatToRoomMsg parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ChatToRoomMsg.PARSER.parseFrom(data, extensionRegistry);
        }

        public static ChatToRoomMsg parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return ChatToRoomMsg.PARSER.parseFrom(input);
        }

        public static ChatToRoomMsg parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ChatToRoomMsg.PARSER.parseFrom(input, extensionRegistry);
        }

        public static ChatToRoomMsg parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return ChatToRoomMsg.PARSER.parseDelimitedFrom(input);
        }

        public static ChatToRoomMsg parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ChatToRoomMsg.PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ChatToRoomMsg parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return ChatToRoomMsg.PARSER.parseFrom(data);
        }

        public static ChatToRoomMsg parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ChatToRoomMsg.PARSER.parseFrom(data, extensionRegistry);
        }

        public static ChatToRoomMsg parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return ChatToRoomMsg.PARSER.parseFrom(input);
        }

        public static ChatToRoomMsg parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ChatToRoomMsg.PARSER.parseFrom(input, extensionRegistry);
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return RoomChat.chatToRoomMsgDescriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return RoomChat.chatToRoomMsgFieldAccessorTable.ensureFieldAccessorsInitialized(ChatToRoomMsg.class, Builder.class);
        }

        public static Parser<ChatToRoomMsg> parser() {
            return ChatToRoomMsg.PARSER;
        }

        private ChatToRoomMsg(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            memoizedIsInitialized = -1;
        }

        @Override
        protected Message.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return this.newBuilderWithParent(parent);
        }

        @Override
        public long getRoomId() {
            return roomId_;
        }

        @Override
        public long getFromUserId() {
            return fromUserId_;
        }

        @Override
        public String getContent() {
            Object obj = content_;
            if (obj instanceof String) {
                return (String) obj;
            }
            ByteString bs = (ByteString) obj;
            String s = bs.toStringUtf8();
            content_ = s;
            return s;
        }

        @Override
        public ByteString getContentBytes() {
            Object obj = content_;
            if (obj instanceof String) {
                ByteString b2 = ByteString.copyFromUtf8((String) obj);
                content_ = b2;
                return b2;
            }
            return (ByteString) obj;
        }

        private ChatToRoomMsg() {
            memoizedIsInitialized = -1;
            roomId_ = 0;
            fromUserId_ = 0;
            content_ = "";
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return UnknownFieldSet.getDefaultInstance();
        }

        // Parse errors are wrapped in RuntimeException and unwrapped again by PARSER.
        private ChatToRoomMsg(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
            this();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0: {
                            done = true;
                            break;
                        }
                        default: {
                            if (!input.skipField(tag)) {
                                done = true;
                                continue;
                            }
                            continue;
                        }
                        case 8: {
                            roomId_ = input.readInt64();
                            continue;
                        }
                        case 16: {
                            fromUserId_ = input.readInt64();
                            continue;
                        }
                        case 26: {
                            String s = input.readStringRequireUtf8();
                            content_ = s;
                            continue;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e2) {
                throw new RuntimeException(e2.setUnfinishedMessage(this));
            } catch (IOException e3) {
                throw new RuntimeException(new InvalidProtocolBufferException(e3.getMessage()).setUnfinishedMessage(this));
            } finally {
                makeExtensionsImmutable();
            }
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements ChatToRoomMsgOrBuilder {
            private long roomId_;
            private long fromUserId_;
            private Object content_ = "";

            @Override
            public ChatToRoomMsg getDefaultInstanceForType() {
                return ChatToRoomMsg.getDefaultInstance();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return RoomChat.chatToRoomMsgDescriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return RoomChat.chatToRoomMsgFieldAccessorTable.ensureFieldAccessorsInitialized(ChatToRoomMsg.class, Builder.class);
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return RoomChat.chatToRoomMsgDescriptor;
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (ChatToRoomMsg.alwaysUseFieldBuilders) {
                }
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder clear() {
                super.clear();
                roomId_ = 0;
                fromUserId_ = 0;
                content_ = "";
                return this;
            }

            @Override
            public ChatToRoomMsg build() {
                ChatToRoomMsg result = this.buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            @Override
            public ChatToRoomMsg buildPartial() {
                ChatToRoomMsg result = new ChatToRoomMsg(this);
                result.roomId_ = roomId_;
                result.fromUserId_ = fromUserId_;
                result.content_ = content_;
                this.onBuilt();
                return result;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof ChatToRoomMsg) {
                    return this.mergeFrom((ChatToRoomMsg) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(ChatToRoomMsg other) {
                if (other == ChatToRoomMsg.getDefaultInstance()) {
                    return this;
                }
                if (other.getRoomId() != 0L) {
                    this.setRoomId(other.getRoomId());
                }
                if (other.getFromUserId() != 0L) {
                    this.setFromUserId(other.getFromUserId());
                }
                if (!other.getContent().isEmpty()) {
                    content_ = other.content_;
                    onChanged();
                }
                this.onChanged();
                return this;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                ChatToRoomMsg parsedMessage = null;
                try {
                    parsedMessage = ChatToRoomMsg.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
                    parsedMessage = (ChatToRoomMsg) invalidProtocolBufferException.getUnfinishedMessage();
                    throw invalidProtocolBufferException;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return this;
            }

            @Override
            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return this;
            }

            @Override
            public long getRoomId() {
                return roomId_;
            }

            public Builder setRoomId(long value) {
                roomId_ = value;
                this.onChanged();
                return this;
            }

            public Builder clearRoomId() {
                roomId_ = 0L;
                this.onChanged();
                return this;
            }

            @Override
            public long getFromUserId() {
                return fromUserId_;
            }

            public Builder setFromUserId(long value) {
                fromUserId_ = value;
                this.onChanged();
                return this;
            }

            public Builder clearFromUserId() {
                fromUserId_ = 0L;
                this.onChanged();
                return this;
            }

            @Override
            public String getContent() {
                Object obj = content_;
                if (!(obj instanceof String)) {
                    ByteString bs = (ByteString) obj;
                    String s = bs.toStringUtf8();
                    content_ = s;
                    return s;
                }
                return (String) obj;
            }

            @Override
            public ByteString getContentBytes() {
                Object obj = content_;
                if (obj instanceof String) {
                    ByteString b2 = ByteString.copyFromUtf8((String) obj);
                    content_ = b2;
                    return b2;
                }
                return (ByteString) obj;
            }

            public Builder setContent(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                content_ = value;
                onChanged();
                return this;
            }

            public Builder clearContent() {
                content_ = ChatToRoomMsg.getDefaultInstance().getContent();
                onChanged();
                return this;
            }

            public Builder setContentBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ChatToRoomMsg.checkByteStringIsUtf8(value);
                content_ = value;
                onChanged();
                return this;
            }
        }

        private static final ChatToRoomMsg DEFAULT_INSTANCE;

        private static final Parser<ChatToRoomMsg> PARSER;
        private long roomId_;
        private long fromUserId_;
        private volatile Object content_;

        public static final int FROMUSERID_FIELD_NUMBER = 2;
        public static final int CONTENT_FIELD_NUMBER = 3;
        public static final int ROOMID_FIELD_NUMBER = 1;
        private static final long serialVersionUID = 0L;
        private byte memoizedIsInitialized;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (roomId_ != 0L) {
                output.writeInt64(1, roomId_);
            }
            if (fromUserId_ != 0L) {
                output.writeInt64(2, fromUserId_);
            }
            if (!this.getContentBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 3, content_);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (roomId_ != 0L) {
                size += CodedOutputStream.computeInt64Size(1, roomId_);
            }
            if (fromUserId_ != 0L) {
                size += CodedOutputStream.computeInt64Size(2, fromUserId_);
            }
            if (!this.getContentBytes().isEmpty()) {
                size += GeneratedMessageV3.computeStringSize(3, content_);
            }
            memoizedSize = size;
            return size;
        }

        protected Builder newBuilderWithParent(GeneratedMessageV3.BuilderParent parent) {
            return new Builder(parent);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            return this == ChatToRoomMsg.DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        public static ChatToRoomMsg getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public ChatToRoomMsg getDefaultInstanceForType() {
            return ChatToRoomMsg.DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return ChatToRoomMsg.DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ChatToRoomMsg prototype) {
            return ChatToRoomMsg.DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Parser<ChatToRoomMsg> getParserForType() {
            return ChatToRoomMsg.PARSER;
        }

        static {
            DEFAULT_INSTANCE = new ChatToRoomMsg();
            PARSER = new AbstractParser<ChatToRoomMsg>() {

                @Override
                public ChatToRoomMsg parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    try {
                        return new ChatToRoomMsg(input, extensionRegistry);
                    } catch (RuntimeException e) {
                        if (e.getCause() instanceof InvalidProtocolBufferException) {
                            throw (InvalidProtocolBufferException) e.getCause();
                        }
                        throw e;
                    }
                }

            };
        }

    }

    public static final class JoinRoomMsg extends GeneratedMessageV3 implements JoinRoomMsgOrBuilder {
        public static JoinRoomMsg parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return JoinRoomMsg.PARSER.parseFrom(data);
        }

        public static JoinRoomMsg parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return JoinRoomMsg.PARSER.parseFrom(data, extensionRegistry);
        }

        public static JoinRoomMsg parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return JoinRoomMsg.PARSER.parseFrom(input);
        }

        public static JoinRoomMsg parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return JoinRoomMsg.PARSER.parseFrom(input, extensionRegistry);
        }

        public static JoinRoomMsg parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return JoinRoomMsg.PARSER.parseDelimitedFrom(input);
        }

        public static JoinRoomMsg parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return JoinRoomMsg.PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static JoinRoomMsg parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return JoinRoomMsg.PARSER.parseFrom(data);
        }

        public static JoinRoomMsg parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return JoinRoomMsg.PARSER.parseFrom(data, extensionRegistry);
        }

        public static JoinRoomMsg parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return JoinRoomMsg.PARSER.parseFrom(input);
        }

        public static JoinRoomMsg parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return JoinRoomMsg.PARSER.parseFrom(input, extensionRegistry);
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return RoomChat.joinRoomMsgDescriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return RoomChat.joinRoomMsgFieldAccessorTable.ensureFieldAccessorsInitialized(JoinRoomMsg.class, Builder.class);
        }

        public static Parser<JoinRoomMsg> parser() {
            return JoinRoomMsg.PARSER;
        }

        private JoinRoomMsg(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            memoizedIsInitialized = -1;
        }

        @Override
        protected Message.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return this.newBuilderWithParent(parent);
        }

        @Override
        public long getRoomId() {
            return roomId_;
        }

        @Override
        public long getUserId() {
            return userId_;
        }

        private JoinRoomMsg() {
            memoizedIsInitialized = -1;
            roomId_ = 0;
            userId_ = 0;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return UnknownFieldSet.getDefaultInstance();
        }

        // Parse errors are wrapped in RuntimeException and unwrapped again by PARSER.
        private JoinRoomMsg(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
            this();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0: {
                            done = true;
                            break;
                        }
                        default: {
                            if (!input.skipField(tag)) {
                                done = true;
                                continue;
                            }
                            continue;
                        }
                        case 8: {
                            roomId_ = input.readInt64();
                            continue;
                        }
                        case 16: {
                            userId_ = input.readInt64();
                            continue;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e2) {
                throw new RuntimeException(e2.setUnfinishedMessage(this));
            } catch (IOException e3) {
                throw new RuntimeException(new InvalidProtocolBufferException(e3.getMessage()).setUnfinishedMessage(this));
            } finally {
                makeExtensionsImmutable();
            }
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements JoinRoomMsgOrBuilder {
            private long roomId_;
            private long userId_;

            @Override
            public JoinRoomMsg getDefaultInstanceForType() {
                return JoinRoomMsg.getDefaultInstance();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return RoomChat.joinRoomMsgDescriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return RoomChat.joinRoomMsgFieldAccessorTable.ensureFieldAccessorsInitialized(JoinRoomMsg.class, Builder.class);
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return RoomChat.joinRoomMsgDescriptor;
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (JoinRoomMsg.alwaysUseFieldBuilders) {
                }
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder clear() {
                super.clear();
                roomId_ = 0;
                userId_ = 0;
                return this;
            }

            @Override
            public JoinRoomMsg build() {
                JoinRoomMsg result = this.buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            @Override
            public JoinRoomMsg buildPartial() {
                JoinRoomMsg result = new JoinRoomMsg(this);
                result.roomId_ = roomId_;
                result.userId_ = userId_;
                this.onBuilt();
                return result;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof JoinRoomMsg) {
                    return this.mergeFrom((JoinRoomMsg) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(JoinRoomMsg other) {
                if (other == JoinRoomMsg.getDefaultInstance()) {
                    return this;
                }
                if (other.getRoomId() != 0L) {
                    this.setRoomId(other.getRoomId());
                }
                if (other.getUserId() != 0L) {
                    this.setUserId(other.getUserId());
                }
                this.onChanged();
                return this;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                JoinRoomMsg parsedMessage = null;
                try {
                    parsedMessage = JoinRoomMsg.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
                    parsedMessage = (JoinRoomMsg) invalidProtocolBufferException.getUnfinishedMessage();
                    throw invalidProtocolBufferException;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return this;
            }

            @Override
            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return this;
            }

            @Override
            public long getRoomId() {
                return roomId_;
            }

            public Builder setRoomId(long value) {
                roomId_ = value;
                this.onChanged();
                return this;
            }

            public Builder clearRoomId() {
                roomId_ = 0L;
                this.onChanged();
                return this;
            }

            @Override
            public long getUserId() {
                return userId_;
            }

            public Builder setUserId(long value) {
                userId_ = value;
                this.onChanged();
                return this;
            }

            public Builder clearUserId() {
                userId_ = 0L;
                this.onChanged();
                return this;
            }
        }

        private static final JoinRoomMsg DEFAULT_INSTANCE;

        private static final Parser<JoinRoomMsg> PARSER;
        private long roomId_;
        private long userId_;

        public static final int ROOMID_FIELD_NUMBER = 1;
        public static final int USERID_FIELD_NUMBER = 2;
        private static final long serialVersionUID = 0L;
        private byte memoizedIsInitialized;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (roomId_ != 0L) {
                output.writeInt64(1, roomId_);
            }
            if (userId_ != 0L) {
                output.writeInt64(2, userId_);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (roomId_ != 0L) {
                size += CodedOutputStream.computeInt64Size(1, roomId_);
            }
            if (userId_ != 0L) {
                size += CodedOutputStream.computeInt64Size(2, userId_);
            }
            memoizedSize = size;
            return size;
        }

        protected Builder newBuilderWithParent(GeneratedMessageV3.BuilderParent parent) {
            return new Builder(parent);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            return this == JoinRoomMsg.DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        public static JoinRoomMsg getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public JoinRoomMsg getDefaultInstanceForType() {
            return JoinRoomMsg.DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return JoinRoomMsg.DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(JoinRoomMsg prototype) {
            return JoinRoomMsg.DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Parser<JoinRoomMsg> getParserForType() {
            return JoinRoomMsg.PARSER;
        }

        static {
            DEFAULT_INSTANCE = new JoinRoomMsg();
            PARSER = new AbstractParser<JoinRoomMsg>() {

                @Override
                public JoinRoomMsg parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    try {
                        return new JoinRoomMsg(input, extensionRegistry);
                    } catch (RuntimeException e) {
                        if (e.getCause() instanceof InvalidProtocolBufferException) {
                            throw (InvalidProtocolBufferException) e.getCause();
                        }
                        throw e;
                    }
                }

            };
        }

    }

    private RoomChat() {
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    public interface ChatToRoomMsgOrBuilder extends MessageOrBuilder {
        long getRoomId();

        long getFromUserId();

        String getContent();

        ByteString getContentBytes();
    }

    public interface JoinRoomMsgOrBuilder extends MessageOrBuilder {
        long getRoomId();

        long getUserId();
    }

    static {
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                new String[]{
                        "\n\u000eRoomChat.proto\"-\n\u000bJoinRoomMsg\u0012\u000e\n\u0006roomId\u0018\u0001 \u0001(\u0003\u0012\u000e\n\u0006userId\u0018\u0002 \u0001(\u0003\"D\n\rChatToRoomMsg\u0012\u000e\n\u0006roomId\u0018\u0001 \u0001(\u0003\u0012\u0012\n\nfromUserId\u0018\u0002 \u0001(\u0003\u0012\u000f\n\u0007content\u0018\u0003 \u0001(\tB!\n\u0015com.helios.chat.protoB\bRoomChatb\u0006proto3"
                },
                new Descriptors.FileDescriptor[0],
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {

                    @Override
                    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                        RoomChat.descriptor = root;
                        return null;
                    }
                }
        );
        RoomChat.joinRoomMsgDescriptor = RoomChat.getDescriptor().getMessageTypes().get(0);
        RoomChat.joinRoomMsgFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RoomChat.joinRoomMsgDescriptor, new String[]{"RoomId", "UserId"});
        RoomChat.chatToRoomMsgDescriptor = RoomChat.getDescriptor().getMessageTypes().get(1);
        RoomChat.chatToRoomMsgFieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RoomChat.chatToRoomMsgDescriptor, new String[]{"RoomId", "FromUserId", "Content"});
    }
}
