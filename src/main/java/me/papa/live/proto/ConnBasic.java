package me.papa.live.proto;

import com.google.a.ad;
import com.google.a.ag;
import com.google.a.aj;
import com.google.a.as;
import com.google.a.n;
import com.google.a.o;
import com.google.a.q;
import com.google.a.t;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the RegisterMsg message type and the file descriptor that the static block below builds.
 */
public final class ConnBasic {

	public interface RegisterMsgOrBuilder extends ag {

		// optional int64 userId = 1;
		long getUserId();
	}

	public static final class RegisterMsg extends q implements RegisterMsgOrBuilder {

		/**
		 * Shared instance with userId 0. mergeFrom and toBuilder compare against it by identity.
		 */
		private static final RegisterMsg defaultInstance;
		// optional int64 userId = 1;
		public static final int USERID_FIELD_NUMBER = 1;

		private static final aj<RegisterMsg> PARSER;
		static {
			defaultInstance = new RegisterMsg();

			PARSER = new com.google.a.c<RegisterMsg>() {

				@Override
				public RegisterMsg parsePartialFrom(com.google.a.g input, o extensionRegistry)
				throws t {
					try {
						return new RegisterMsg(input, extensionRegistry);
					} catch (RuntimeException e) {
						// the parsing constructor wraps protocol errors in a RuntimeException
						if (e.getCause() instanceof t) {
							throw (t) e.getCause();
						}
						// Other runtime failures are passed on unchanged.
						throw e;
					}
				}
			};
		}

		public static final class Builder extends q.a_2<Builder> implements RegisterMsgOrBuilder {

		    public static final com.google.a.j.a_2 getDescriptor() {
		        return ConnBasic.messageDescriptor;
		    }
			private long userId;

			// Construct using ConnBasic.RegisterMsg.newBuilder()
			private Builder() {
				maybeForceBuilderInitialization();
			}
			private Builder(q.b parent) {
				super(parent);
				maybeForceBuilderInitialization();
			}
			@Override
			protected q.h a() {
				return ConnBasic.fieldAccessorTable
						.ensureFieldAccessorsInitialized(
								RegisterMsg.class,
								Builder.class);
			}
			@Override
			public RegisterMsg build() {
				RegisterMsg result = buildPartial();
				if (!result.isInitialized()) {
					throw a(result);
				}
				return result;
			}
			@Override
			public RegisterMsg buildPartial() {
				RegisterMsg result = new RegisterMsg(this);
				result.userId = userId;
				c();
				return result;
			}
			@Override
			public Builder clear() {
				super.clear();
				userId = 0L;
				return this;
			}
			public Builder clearUserId() {
				userId = 0L;
				g();
				return this;
			}
			@Override
			public RegisterMsg getDefaultInstanceForType() {
				return RegisterMsg.getDefaultInstance();
			}
			@Override
			public com.google.a.j.a_2 getDescriptorForType() {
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
			public Builder mergeFrom(ad message) {
				if (message instanceof RegisterMsg) {
					return mergeFrom((RegisterMsg) message);
				} else {
					super.mergeFrom(message);
					return this;
				}
			}
			public Builder mergeFrom(RegisterMsg other) {
				// Merging the shared default instance changes nothing, so it returns early.
				if (other == RegisterMsg.getDefaultInstance()) {
					return this;
				}
				// A zero userId counts as unset, so merging never overwrites a value with 0. If
				// this builder holds 5 and other holds 0, the result stays 5.
				if (other.getUserId() != 0L) {
					setUserId(other.getUserId());
				}
				g();
				return this;
			}
			@Override
			public final Builder mergeUnknownFields(as unknownFields) {
				return this;
			}
			@Override
			public Builder mergeFrom(com.google.a.g input,
					o extensionRegistry)
			throws IOException {
				RegisterMsg parsedMessage = null;
				try {
					parsedMessage = RegisterMsg.PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (t e) {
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
				if (RegisterMsg.c_3) {
				}
			}
			@Override
			public final Builder setUnknownFields(
					final as unknownFields) {
				return this;
			}
			// optional int64 userId = 1;
			public Builder setUserId(long value) {
				userId = value;
				g();
				return this;
			}
		}
		public static final com.google.a.j.a_2 getDescriptor() {
			return ConnBasic.messageDescriptor;
		}

		public static Builder newBuilder() {
			return defaultInstance.toBuilder();
		}
		public static Builder newBuilder(RegisterMsg prototype) {
			return defaultInstance.toBuilder().mergeFrom(prototype);
		}

		public static RegisterMsg parseDelimitedFrom(InputStream input)
				throws t {
			return PARSER.parseDelimitedFrom(input);
		}
		public static RegisterMsg parseDelimitedFrom(
				InputStream input,
				o extensionRegistry)
		throws t {
			return PARSER.parseDelimitedFrom(input, extensionRegistry);
		}
		public static RegisterMsg parseFrom(com.google.a.f input)
				throws t {
			return PARSER.parseFrom(input);
		}
		public static RegisterMsg parseFrom(com.google.a.f input,
				o extensionRegistry)
		throws t {
			return PARSER.parseFrom(input, extensionRegistry);
		}
		public static RegisterMsg parseFrom(com.google.a.g input)
				throws t {
			return PARSER.parseFrom(input);
		}
		public static RegisterMsg parseFrom(com.google.a.g input,
				o extensionRegistry)
		throws t {
			return PARSER.parseFrom(input, extensionRegistry);
		}
		public static RegisterMsg parseFrom(InputStream input)
				throws t {
			return PARSER.parseFrom(input);
		}
		public static RegisterMsg parseFrom(
				InputStream input,
				o extensionRegistry)
		throws t {
			return PARSER.parseFrom(input, extensionRegistry);
		}
		public static RegisterMsg parseFrom(byte[] data)
				throws t {
			return PARSER.parseFrom(data);
		}
		public static RegisterMsg parseFrom(byte[] data,
				o extensionRegistry)
		throws t {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static aj<RegisterMsg> parser() {
			return PARSER;
		}

		private static final long serialVersionUID = 0L;
		/**
		 * -1 means not yet computed, 1 means true and 0 means false.
		 */
		private byte memoizedIsInitialized = -1;
		private long userId;

		// Use RegisterMsg.newBuilder() to construct.
		private RegisterMsg(q.a_2<?> builder) {
			super(builder);
		}

		private RegisterMsg(com.google.a.g input,
				o extensionRegistry) {
			this();
			try {
				boolean done = false;
				// Reads tags until end of input. Fields are left at their defaults unless they
				// appear in the input.
				while (!done) {
					int tag = input.readTag();
					switch (tag) {
					// Tag 0 marks the end of the input.
					case 0:
						done = true;
						break;
					default: {
						// Unrecognised fields are skipped and not stored. A false result from
						// skipField also ends the loop.
						if (!input.skipField(tag)) {
							done = true;
						}
						break;
					}
					// Tag 8 is field 1 with varint wire type: (1 << 3) | 0 = 8.
					case 8: {
						userId = input.readInt64();
						break;
					}
					}
				}
			} catch (t e) {
				// Wrapped so it can leave the constructor. PARSER unwraps it and attaches the
				// partly built message.
				throw new RuntimeException(e.setUnfinishedMessage(this));
			} catch (IOException e) {
				// I/O errors are turned into the same exception type, keeping the message and the
				// partial result.
				throw new RuntimeException(new t(
						e.getMessage()).setUnfinishedMessage(this));
			} finally {
				c();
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
		public aj<RegisterMsg> getParserForType() {
			return PARSER;
		}

		@Override
		public int getSerializedSize() {
			// The size is cached in a after the first call, and -1 means not yet computed.
			int size = a;
			if (size != -1) {
				return size;
			}

			size = 0;
			// Zero is skipped here and in writeTo, so the two must stay in step. userId 1 gives 2
			// bytes (1 tag byte and 1 value byte); any negative userId gives 11.
			if (userId != 0L) {
				size += com.google.a.h
						.computeInt64Size(1, userId);
			}
			a = size;
			return size;
		}

		// optional int64 userId = 1;
		@Override
		public long getUserId() {
			return userId;
		}

		@Override
		public final as getUnknownFields() {
			return as.getDefaultInstance();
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
		protected q.h b() {
			return ConnBasic.fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							RegisterMsg.class,
							Builder.class);
		}

		protected Builder newBuilderForType(
				q.b parent) {
			return new Builder(parent);
		}
		@Override
		protected ad.a_2 b(q.b parent) {
			return newBuilderForType(parent);
		}
		@Override
		public Builder newBuilderForType() {
			return newBuilder();
		}

		@Override
		public Builder toBuilder() {
			// The default instance gets a fresh builder directly instead of going through a merge.
			return this == defaultInstance ? new Builder() : new Builder().mergeFrom(this);
		}
		@Override
		public void writeTo(com.google.a.h output)
		throws IOException {
			if (userId != 0L) {
				output.writeInt64(1, userId);
			}
		}
	}
	private static com.google.a.j.g descriptor;

	private static com.google.a.j.a_2 messageDescriptor;

	private static q.h fieldAccessorTable;

	public static com.google.a.j.g getDescriptor() {
		return descriptor;
	}
	public static void registerAllExtensions(n registry) {
	}
	static {
		// Serialized descriptor of the proto file. It must agree with the field number and type
		// used when parsing and writing.
		String[] descriptorData = {
				"\n\013Basic.proto\"\035\n\013RegisterMsg\022\016\n\006userId\030\001 \001(" +
				"\003B\"\n\025com.helios.chat.protoB\tConnBasicb\006pro" +
		"to3"
		};
		com.google.a.j.g.a_2 assigner = new com.google.a.j.g.a_2() {

			@Override
			public n assignDescriptors(com.google.a.j.g root) {
				// Stores the built root so that getDescriptor and the lines below can use it.
				descriptor = root;
				return null;
			}
		};
		com.google.a.j.g.internalBuildGeneratedFileFrom(descriptorData,
				new com.google.a.j.g[] {}, assigner);
		// This needs descriptor to be assigned already. Index 0 is used as RegisterMsg's
		// descriptor.
		messageDescriptor = getDescriptor().getMessageTypes().get(0);
		fieldAccessorTable = new q.h(
				messageDescriptor,
				new String[] { "UserId", });
	}
  /**
   * Static holder only, so it cannot be instantiated.
   */
  private ConnBasic() {
	}
}
