/*
 * Defines the RegisterMsg protocol buffer message, whose one field is an int64 userId with field
 * number 1, along with its Builder, parser and descriptor wiring. The outer class's static block
 * builds the file descriptor from serialized bytes, and RegisterMsg and its Builder use that
 * descriptor and accessor table for reflective field access. Messages come either from newBuilder,
 * which starts from the shared default instance, or from the parseFrom methods, which all delegate
 * to PARSER and through it to the parsing constructor. Serialization writes userId only when it is
 * nonzero, so getSerializedSize and writeTo must skip exactly the same cases.
 */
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

public final class ConnBasic {

	public interface RegisterMsgOrBuilder extends MessageOrBuilder {

		// optional int64 userId = 1;
		long getUserId();
	}

	public static final class RegisterMsg extends GeneratedMessageV3 implements RegisterMsgOrBuilder {

		/**
		 * Shared instance with userId 0; newBuilder and getDefaultInstance both hand it out, and
		 * mergeFrom treats it as a no-op source.
		 */
		private static final RegisterMsg defaultInstance;
		// optional int64 userId = 1;
		public static final int USERID_FIELD_NUMBER = 1;

		private static final Parser<RegisterMsg> PARSER;
		static {
			defaultInstance = new RegisterMsg();

			// Converts the parsing constructor's unchecked exception back into the checked
			// InvalidProtocolBufferException, so parseFrom callers see the declared exception; any
			// other RuntimeException is rethrown unchanged.
			PARSER = new AbstractParser<RegisterMsg>() {

				@Override
				public RegisterMsg parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
					try {
						return new RegisterMsg(input, extensionRegistry);
					} catch (RuntimeException e) {
						// the parsing constructor wraps protocol errors in a RuntimeException
						if (e.getCause() instanceof InvalidProtocolBufferException) {
							throw (InvalidProtocolBufferException) e.getCause();
						}
						throw e;
					}
				}
			};
		}

		/**
		 * Mutable holder for userId; buildPartial copies the value into a new RegisterMsg, so
		 * later builder changes do not affect messages already built.
		 */
		public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements RegisterMsgOrBuilder {

		    public static final Descriptors.Descriptor getDescriptor() {
		        return ConnBasic.messageDescriptor;
		    }
			private long userId;

			// Construct using ConnBasic.RegisterMsg.newBuilder()
			private Builder() {
				maybeForceBuilderInitialization();
			}
			/**
			 * Used by newBuilderForType(parent), so a parent builder can be notified through
			 * onChanged when this builder changes.
			 */
			private Builder(GeneratedMessageV3.BuilderParent parent) {
				super(parent);
				maybeForceBuilderInitialization();
			}
			@Override
			protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
				return ConnBasic.fieldAccessorTable
						.ensureFieldAccessorsInitialized(
								RegisterMsg.class,
								Builder.class);
			}
			@Override
			public RegisterMsg build() {
				RegisterMsg result = buildPartial();
				// RegisterMsg.isInitialized always returns true here, so this check never throws
				// and build behaves like buildPartial.
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}
			@Override
			public RegisterMsg buildPartial() {
				RegisterMsg result = new RegisterMsg(this);
				result.userId = userId;
				onBuilt();
				return result;
			}
			@Override
			public Builder clear() {
				super.clear();
				// Zero is the field's default, and a zero userId is never serialized, so a cleared
				// builder builds a message that encodes to no bytes.
				userId = 0L;
				return this;
			}
			public Builder clearUserId() {
				userId = 0L;
				onChanged();
				return this;
			}
			@Override
			public RegisterMsg getDefaultInstanceForType() {
				return RegisterMsg.getDefaultInstance();
			}
			@Override
			public Descriptors.Descriptor getDescriptorForType() {
				return RegisterMsg.getDescriptor();
			}
			// optional int64 userId = 1;
			@Override
			public long getUserId() {
				return userId;
			}
			@Override
			public final boolean isInitialized() {
				return true;
			}
			@Override
			public Builder mergeFrom(Message message) {
				if (message instanceof RegisterMsg) {
					return mergeFrom((RegisterMsg) message);
				} else {
					// Any other message type goes through the superclass's descriptor-based merge.
					super.mergeFrom(message);
					return this;
				}
			}
			public Builder mergeFrom(RegisterMsg other) {
				if (other == RegisterMsg.getDefaultInstance()) {
					return this;
				}
				// Zero counts as unset, so a merge never overwrites with zero; for example, a
				// builder holding 5 merged with a message holding 0 keeps 5, while merging a
				// message holding 7 gives 7.
				if (other.getUserId() != 0L) {
					setUserId(other.getUserId());
				}
				onChanged();
				return this;
			}
			@Override
			public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
				// Unknown fields are dropped, matching getUnknownFields, which always returns the
				// empty set.
				return this;
			}
			@Override
			public Builder mergeFrom(CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
			throws IOException {
				RegisterMsg parsedMessage = null;
				try {
					parsedMessage = RegisterMsg.PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					// The partial message recorded by the parsing constructor is merged in the
					// finally block before the exception propagates, so the builder keeps any
					// userId read before the failure.
					parsedMessage = (RegisterMsg) e.getUnfinishedMessage();
					throw e;
				} finally {
					if (parsedMessage != null) {
						mergeFrom(parsedMessage);
					}
				}
				return this;
			}
			private void maybeForceBuilderInitialization() {
				// The body is empty because there are no nested message fields whose builders
				// would need creating.
				if (RegisterMsg.alwaysUseFieldBuilders) {
				}
			}
			@Override
			public final Builder setUnknownFields(
					final UnknownFieldSet unknownFields) {
				return this;
			}
			// optional int64 userId = 1;
			public Builder setUserId(long value) {
				userId = value;
				onChanged();
				return this;
			}
		}
		public static final Descriptors.Descriptor getDescriptor() {
			return ConnBasic.messageDescriptor;
		}

		public static Builder newBuilder() {
			// Calling toBuilder on the default instance yields a fresh Builder with userId 0.
			return defaultInstance.toBuilder();
		}
		public static Builder newBuilder(RegisterMsg prototype) {
			return defaultInstance.toBuilder().mergeFrom(prototype);
		}

		/**
		 * Reads a varint length prefix and then that many bytes, so several messages can share one
		 * stream.
		 */
		public static RegisterMsg parseDelimitedFrom(InputStream input)
				throws InvalidProtocolBufferException {
			return PARSER.parseDelimitedFrom(input);
		}
		public static RegisterMsg parseDelimitedFrom(
				InputStream input,
				ExtensionRegistryLite extensionRegistry)
		throws InvalidProtocolBufferException {
			return PARSER.parseDelimitedFrom(input, extensionRegistry);
		}
		public static RegisterMsg parseFrom(ByteString input)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(input);
		}
		public static RegisterMsg parseFrom(ByteString input,
				ExtensionRegistryLite extensionRegistry)
		throws InvalidProtocolBufferException {
			return PARSER.parseFrom(input, extensionRegistry);
		}
		public static RegisterMsg parseFrom(CodedInputStream input)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(input);
		}
		public static RegisterMsg parseFrom(CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
		throws InvalidProtocolBufferException {
			return PARSER.parseFrom(input, extensionRegistry);
		}
		public static RegisterMsg parseFrom(InputStream input)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(input);
		}
		public static RegisterMsg parseFrom(
				InputStream input,
				ExtensionRegistryLite extensionRegistry)
		throws InvalidProtocolBufferException {
			return PARSER.parseFrom(input, extensionRegistry);
		}
		public static RegisterMsg parseFrom(byte[] data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static RegisterMsg parseFrom(byte[] data,
				ExtensionRegistryLite extensionRegistry)
		throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static Parser<RegisterMsg> parser() {
			return PARSER;
		}

		private static final long serialVersionUID = 0L;
		/**
		 * Cache of the isInitialized result: -1 means not yet computed, 1 means true and 0 means
		 * false.
		 */
		private byte memoizedIsInitialized = -1;
		private long userId;

		// Use RegisterMsg.newBuilder() to construct.
		private RegisterMsg(GeneratedMessageV3.Builder<?> builder) {
			super(builder);
		}

		/**
		 * Reads tags until the input ends; a later occurrence of field 1 overwrites an earlier
		 * one, so the last userId wins.
		 */
		private RegisterMsg(CodedInputStream input,
				ExtensionRegistryLite extensionRegistry) {
			this();
			try {
				boolean done = false;
				while (!done) {
					int tag = input.readTag();
					switch (tag) {
					// A tag of 0 is what readTag returns at the end of input.
					case 0:
						done = true;
						break;
					default: {
						// skipField returns false on an end-group tag, which also stops the loop.
						if (!input.skipField(tag)) {
							done = true;
						}
						break;
					}
					// Tag 8 is field number 1 shifted left by 3 with wire type 0 (varint): (1 <<
					// 3) | 0 = 8.
					case 8: {
						userId = input.readInt64();
						break;
					}
					}
				}
			} catch (InvalidProtocolBufferException e) {
				// Attaching this partly filled message lets PARSER's callers, such as
				// Builder.mergeFrom, recover what was read before the error.
				throw new RuntimeException(e.setUnfinishedMessage(this));
			} catch (IOException e) {
				// Plain I/O failures are converted to InvalidProtocolBufferException as well, so
				// PARSER unwraps both kinds of failure the same way.
				throw new RuntimeException(new InvalidProtocolBufferException(
						e.getMessage()).setUnfinishedMessage(this));
			} finally {
				makeExtensionsImmutable();
			}
		}

		// Constructor for 'defaultInstance'
		private RegisterMsg() {
			userId = 0L;
		}

		public static RegisterMsg getDefaultInstance() {
			return defaultInstance;
		}

		@Override
		public RegisterMsg getDefaultInstanceForType() {
			return defaultInstance;
		}

		@Override
		public Parser<RegisterMsg> getParserForType() {
			return PARSER;
		}

		@Override
		public int getSerializedSize() {
			// The size is cached in memoizedSize after the first call, and -1 means not yet computed.
			int size = memoizedSize;
			if (size != -1) {
				return size;
			}

			size = 0;
			// A zero userId adds no bytes, so the default instance has size 0; userId 1 needs one
			// tag byte plus one varint byte, giving 2, and a negative userId such as -1 needs a
			// 10-byte varint, giving 11.
			if (userId != 0L) {
				size += CodedOutputStream
						.computeInt64Size(1, userId);
			}
			memoizedSize = size;
			return size;
		}

		// optional int64 userId = 1;
		@Override
		public long getUserId() {
			return userId;
		}

		@Override
		public final UnknownFieldSet getUnknownFields() {
			return UnknownFieldSet.getDefaultInstance();
		}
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
		protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
			return ConnBasic.fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							RegisterMsg.class,
							Builder.class);
		}

		@Override
		protected Builder newBuilderForType(
				GeneratedMessageV3.BuilderParent parent) {
			return new Builder(parent);
		}
		@Override
		public Builder newBuilderForType() {
			return newBuilder();
		}

		@Override
		public Builder toBuilder() {
			// Non-default messages are copied into the new builder through mergeFrom, so their
			// nonzero userId carries over.
			return this == defaultInstance ? new Builder() : new Builder().mergeFrom(this);
		}
		@Override
		public void writeTo(CodedOutputStream output)
		throws IOException {
			// This check must mirror the one in getSerializedSize, or the size reported would
			// differ from the bytes written.
			if (userId != 0L) {
				output.writeInt64(1, userId);
			}
		}
	}
	/**
	 * Set inside the static block through the assigner callback instead of by direct assignment.
	 */
	private static Descriptors.FileDescriptor descriptor;

	private static Descriptors.Descriptor messageDescriptor;

	/**
	 * Built from the message descriptor and the field name list; the Builder and the message bind
	 * their own classes to it on demand with ensureFieldAccessorsInitialized.
	 */
	private static GeneratedMessageV3.FieldAccessorTable fieldAccessorTable;

	public static Descriptors.FileDescriptor getDescriptor() {
		return descriptor;
	}
	/**
	 * The descriptor declares no extensions, so there is nothing to register.
	 */
	public static void registerAllExtensions(ExtensionRegistry registry) {
	}
	static {
		// Serialized descriptor bytes from which the file descriptor is rebuilt at class load.
		String[] descriptorData = {
				"\n\013Basic.proto\"\035\n\013RegisterMsg\022\016\n\006userId\030\001 \001(" +
				"\003B\"\n\025com.helios.chat.protoB\tConnBasicb\006pro" +
		"to3"
		};
		Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {

			@Override
			public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
				descriptor = root;
				// Returning null signals that no extension registry is needed to parse the
				// descriptor.
				return null;
			}
		};
		// The empty array means this descriptor depends on no other descriptor files.
		Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
				new Descriptors.FileDescriptor[] {}, assigner);
		// RegisterMsg and Builder both return this first message type from getDescriptor.
		messageDescriptor = getDescriptor().getMessageTypes().get(0);
		fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				messageDescriptor,
				new String[] { "UserId", });
	}
  /**
   * The private constructor keeps this class from being instantiated; it only holds the nested
   * message types and the static descriptor state.
   */
  private ConnBasic() {
	}
}
