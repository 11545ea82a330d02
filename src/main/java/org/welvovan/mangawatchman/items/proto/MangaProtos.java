/*
 * Holds one manga record as an immutable protocol buffer message for the lite runtime, with a
 * mutable Builder for assembling it and a read-only interface that both share. Incoming bytes go
 * through the static parseFrom helpers to PARSER, which runs the private streaming constructor;
 * that constructor fills fields and presence bits tag by tag. Outgoing data needs
 * getSerializedSize to run before writeTo, because it also stores the packed genres length that
 * writeTo writes. Builders collect values through setters or mergeFrom and become a message
 * through buildPartial, and build also rejects a record that lacks title, link or uniq. String
 * fields are stored as either String or ByteString and are converted on first access in the other
 * form.
 */
package org.welvovan.mangawatchman.items.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only a namespace for the message type and its interface; the private constructor below blocks
 * instances, so every member is reached statically.
 */
public final class MangaProtos {
  private MangaProtos() {}

  /**
   * Adds nothing to the registry because no extensions are declared here, so passing a registry to
   * the parse methods has no effect on the result.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * Protobuf type {@code ProtoManga}
   */
  public static final class ProtoManga extends
      GeneratedMessageLite
      implements ProtoMangaOrBuilder {
    // Use ProtoManga.newBuilder() to construct.
    private ProtoManga(GeneratedMessageLite.Builder builder) {
      // Used only by Builder.buildPartial, which copies each field and the remapped presence bits
      // onto the new instance right after this returns.
      super(builder);

    }
    /**
     * Leaves every field at its Java default of null; only the static initializer uses it, and it
     * calls initFields right afterwards so the default instance reads as empty strings, zeros and
     * an empty list.
     */
    private ProtoManga(boolean noInit) {}
    
    /**
     * Shared empty message created once in the static block; Builder.mergeFrom compares against it
     * by identity, and each Builder.clearX reads its field default from it.
     */
    private static final ProtoManga defaultInstance;
    public static ProtoManga getDefaultInstance() {
      return defaultInstance;
    }
    
    public ProtoManga getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    /**
     * Decodes one message by reading tags until the end of input. Each tag is (fieldNumber << 3) |
     * wireType, so field 1 as a length-delimited string is 1*8+2 = 10, and field 10 as a varint is
     * 10*8+0 = 80.
     */
    private ProtoManga(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults must be in place before reading, because a field absent from the input keeps its
      // initFields value and its presence bit stays clear.
      initFields();
      // Records, apart from bitField0_, whether this constructor has already replaced the shared
      // empty genres list with its own ArrayList. Bit 0x08 here means that list exists and is
      // unrelated to author's bit 0x08 in bitField0_.
      int mutable_bitField0_ = 0;
      boolean done = false;
      try {
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at the end of input, which ends the message normally.
            case 0:
              done = true;
              break;
            // Unrecognized tags go to the base class, which reads past them; a false return, as
            // for an end-group tag, also stops the loop.
            default: {
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // String fields are kept as the raw ByteString, and conversion to String waits for the
            // first getX call, so invalid UTF-8 does not make parsing fail.
            case 10: {
              bitField0_ |= 0x00000001;
              title_ = input.readBytes();
              break;
            }
            case 18: {
              bitField0_ |= 0x00000002;
              link_ = input.readBytes();
              break;
            }
            case 26: {
              bitField0_ |= 0x00000004;
              uniq_ = input.readBytes();
              break;
            }
            // Tag 32 is field 4 with varint wire type, the unpacked form in which each genre
            // arrives under its own tag. The list is created when the first one is seen, and later
            // tags append in order.
            case 32: {
              if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                genres_ = new ArrayList<Integer>();
                mutable_bitField0_ |= 0x00000008;
              }
              genres_.add(input.readInt32());
              break;
            }
            // Tag 34 is field 4 length-delimited, the packed form: a byte count followed by
            // varints back to back. For example, hex 22 02 03 05 gives length 2 and genres 3 and
            // 5. pushLimit keeps readInt32 inside that span, and popLimit restores the outer limit
            // so the fields after it parse normally.
            case 34: {
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              // A zero-length packed run leaves the shared empty list in place instead of
              // allocating one.
              if (!((mutable_bitField0_ & 0x00000008) == 0x00000008) &&
                  input.getBytesUntilLimit() > 0) {
                genres_ = new ArrayList<Integer>();
                mutable_bitField0_ |= 0x00000008;
              }
              // Packed and unpacked entries can both appear in one input; both append to the same
              // list.
              while (input.getBytesUntilLimit() > 0) {
                genres_.add(input.readInt32());
              }
              input.popLimit(limit);
              break;
            }
            // Author takes bit 0x08 in the message because genres, being repeated, has no presence
            // bit. The remaining singular fields follow at 0x10 through 0x2000.
            case 42: {
              bitField0_ |= 0x00000008;
              author_ = input.readBytes();
              break;
            }
            case 50: {
              bitField0_ |= 0x00000010;
              summary_ = input.readBytes();
              break;
            }
            case 58: {
              bitField0_ |= 0x00000020;
              cover_ = input.readBytes();
              break;
            }
            case 66: {
              bitField0_ |= 0x00000040;
              imageS2_ = input.readBytes();
              break;
            }
            case 74: {
              bitField0_ |= 0x00000080;
              metaId_ = input.readBytes();
              break;
            }
            // Scalars arrive as varints; a negative int32 takes ten bytes on the wire but reads
            // back as the same int.
            case 80: {
              bitField0_ |= 0x00000100;
              rating_ = input.readInt32();
              break;
            }
            // Any nonzero varint reads as true.
            case 88: {
              bitField0_ |= 0x00000200;
              readingDir_ = input.readBool();
              break;
            }
            case 96: {
              bitField0_ |= 0x00000400;
              status_ = input.readInt32();
              break;
            }
            case 104: {
              bitField0_ |= 0x00000800;
              parserId_ = input.readInt32();
              break;
            }
            case 112: {
              bitField0_ |= 0x00001000;
              chapterCount_ = input.readInt32();
              break;
            }
            case 122: {
              bitField0_ |= 0x00002000;
              ihash_ = input.readBytes();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partly filled message so a caller such as Builder.mergeFrom can keep the
        // fields decoded before the error.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Any other I/O failure is rewrapped, so every parse error reaches callers as
        // InvalidProtocolBufferException, again carrying the partial message.
        throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs even on failure. A list this constructor allocated is wrapped read-only so the
        // message cannot be changed through getGenresList; when no genre was read, genres_ is
        // still the immutable empty list from initFields.
        if (((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
          genres_ = Collections.unmodifiableList(genres_);
        }
        // Finalizes extension storage held by the base class, although no extensions are declared
        // here.
        makeExtensionsImmutable();
      }
    }
    /**
     * Single entry point for every parseFrom variant. parsePartialFrom builds through the
     * streaming constructor without checking required fields, and the AbstractParser wrappers add
     * that check for the non-partial calls.
     */
    public static Parser<ProtoManga> PARSER =
        new AbstractParser<ProtoManga>() {
      public ProtoManga parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new ProtoManga(input, extensionRegistry);
      }
    };
    
    @Override
    public Parser<ProtoManga> getParserForType() {
      return PARSER;
    }
    
    /**
     * Presence bits for the 14 singular fields, 0x01 for title through 0x2000 for ihash. A set bit
     * means the field was read or built, and hasX, writeTo and getSerializedSize all test it.
     */
    private int bitField0_;
    // required string title = 1;
    public static final int TITLE_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString; getTitle and getTitleBytes each switch it to the form
     * they return.
     */
    private Object title_;
    /**
     * <code>required string title = 1;</code>
     */
    public boolean hasTitle() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>required string title = 1;</code>
     */
    public String getTitle() {
      // Decodes the stored bytes on demand. Only a valid UTF-8 result replaces the field with the
      // String, so malformed input keeps its raw bytes for reserialization, and each call returns
      // a fresh decode with replacement characters.
      Object ref = title_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          title_ = s;
        }
        return s;
      }
    }
    /**
     * <code>required string title = 1;</code>
     */
    public ByteString getTitleBytes() {
      // Encodes a stored String once and keeps the ByteString, which writeTo and getSerializedSize
      // then reuse. A later getTitle call switches it back, so calls that alternate between the
      // two forms convert every time.
      Object ref = title_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        title_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    // required string link = 2;
    public static final int LINK_FIELD_NUMBER = 2;
    private Object link_;
    /**
     * <code>required string link = 2;</code>
     */
    public boolean hasLink() {
      // Link is the second required field, and isInitialized fails while this bit is clear.
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>required string link = 2;</code>
     */
    public String getLink() {
      Object ref = link_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          link_ = s;
        }
        return s;
      }
    }
    /**
     * <code>required string link = 2;</code>
     */
    public ByteString getLinkBytes() {
      Object ref = link_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        link_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    // required string uniq = 3;
    public static final int UNIQ_FIELD_NUMBER = 3;
    private Object uniq_;
    /**
     * <code>required string uniq = 3;</code>
     */
    public boolean hasUniq() {
      // Uniq is the third and last required field that isInitialized checks.
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>required string uniq = 3;</code>
     */
    public String getUniq() {
      Object ref = uniq_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          uniq_ = s;
        }
        return s;
      }
    }
    /**
     * <code>required string uniq = 3;</code>
     */
    public ByteString getUniqBytes() {
      Object ref = uniq_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        uniq_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    // repeated int32 genres = 4;
    public static final int GENRES_FIELD_NUMBER = 4;
    /**
     * In a finished message this list cannot be changed. It is either the empty list from
     * initFields, the list wrapped in the parsing constructor's finally block, or the list wrapped
     * or shared by Builder.buildPartial.
     */
    private List<Integer> genres_;
    /**
     * <code>repeated int32 genres = 4;</code>
     */
    public List<Integer>
        getGenresList() {
      // Returns the stored list itself, not a copy, since it is already read-only.
      return genres_;
    }
    /**
     * <code>repeated int32 genres = 4;</code>
     */
    public int getGenresCount() {
      // Zero when no genre was read or added; a message never holds a null list.
      return genres_.size();
    }
    /**
     * <code>repeated int32 genres = 4;</code>
     */
    public int getGenres(int index) {
      // Unboxes the Integer, and an index outside 0 to count-1 throws from List.get.
      return genres_.get(index);
    }

    /**
     * Byte length of the packed genre values alone, without the tag or the length prefix. It stays
     * -1 until getSerializedSize runs, and writeTo depends on it being filled.
     */
    private int genresMemoizedSerializedSize = -1;
    // optional string author = 5;
    public static final int AUTHOR_FIELD_NUMBER = 5;
    private Object author_;
    /**
     * <code>optional string author = 5;</code>
     */
    public boolean hasAuthor() {
      // Tests bit 0x08, while the builder keeps author's presence at 0x10; buildPartial shifts the
      // bits down by one position from author onward.
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * <code>optional string author = 5;</code>
     */
    public String getAuthor() {
      Object ref = author_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          author_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string author = 5;</code>
     */
    public ByteString getAuthorBytes() {
      Object ref = author_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        author_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    // optional string summary = 6;
    public static final int SUMMARY_FIELD_NUMBER = 6;
    private Object summary_;
    /**
     * <code>optional string summary = 6;</code>
     */
    public boolean hasSummary() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * <code>optional string summary = 6;</code>
     */
    public String getSummary() {
      Object ref = summary_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          summary_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string summary = 6;</code>
     */
    public ByteString getSummaryBytes() {
      Object ref = summary_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        summary_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    // optional string cover = 7;
    public static final int COVER_FIELD_NUMBER = 7;
    private Object cover_;
    /**
     * <code>optional string cover = 7;</code>
     */
    public boolean hasCover() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    /**
     * <code>optional string cover = 7;</code>
     */
    public String getCover() {
      Object ref = cover_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          cover_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string cover = 7;</code>
     */
    public ByteString getCoverBytes() {
      Object ref = cover_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        cover_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // optional string imageS2 = 8;
    public static final int IMAGES2_FIELD_NUMBER = 8;
    private Object imageS2_;
    /**
     * <code>optional string imageS2 = 8;</code>
     */
    public boolean hasImageS2() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    /**
     * <code>optional string imageS2 = 8;</code>
     */
    public String getImageS2() {
      Object ref = imageS2_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          imageS2_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string imageS2 = 8;</code>
     */
    public ByteString getImageS2Bytes() {
      Object ref = imageS2_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8((String) ref);
        imageS2_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // optional string metaId = 9;
    public static final int METAID_FIELD_NUMBER = 9;
    private Object metaId_;
    /**
     * <code>optional string metaId = 9;</code>
     */
    public boolean hasMetaId() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    /**
     * <code>optional string metaId = 9;</code>
     */
    public String getMetaId() {
      Object ref = metaId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          metaId_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string metaId = 9;</code>
     */
    public ByteString getMetaIdBytes() {
      Object ref = metaId_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8((String) ref);
        metaId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    // optional int32 rating = 10;
    public static final int RATING_FIELD_NUMBER = 10;
    /**
     * Reads as 0 when absent; hasRating tells an explicit 0 apart from no value.
     */
    private int rating_;
    /**
     * <code>optional int32 rating = 10;</code>
     */
    public boolean hasRating() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    /**
     * <code>optional int32 rating = 10;</code>
     */
    public int getRating() {
      return rating_;
    }
    
    // optional bool readingDir = 11;
    public static final int READINGDIR_FIELD_NUMBER = 11;
    /**
     * Reads as false when absent, which hasReadingDir distinguishes from an explicit false.
     */
    private boolean readingDir_;
    /**
     * <code>optional bool readingDir = 11;</code>
     */
    public boolean hasReadingDir() {
      return ((bitField0_ & 0x00000200) == 0x00000200);
    }
    /**
     * <code>optional bool readingDir = 11;</code>
     */
    public boolean getReadingDir() {
      return readingDir_;
    }
    
    // optional int32 status = 12;
    public static final int STATUS_FIELD_NUMBER = 12;
    private int status_;
    /**
     * <code>optional int32 status = 12;</code>
     */
    public boolean hasStatus() {
      return ((bitField0_ & 0x00000400) == 0x00000400);
    }
    /**
     * <code>optional int32 status = 12;</code>
     */
    public int getStatus() {
      return status_;
    }
    
    // optional int32 parserId = 13;
    public static final int PARSERID_FIELD_NUMBER = 13;
    private int parserId_;
    /**
     * <code>optional int32 parserId = 13;</code>
     */
    public boolean hasParserId() {
      return ((bitField0_ & 0x00000800) == 0x00000800);
    }
    /**
     * <code>optional int32 parserId = 13;</code>
     */
    public int getParserId() {
      return parserId_;
    }
    
    // optional int32 chapterCount = 14;
    public static final int CHAPTERCOUNT_FIELD_NUMBER = 14;
    private int chapterCount_;
    /**
     * <code>optional int32 chapterCount = 14;</code>
     */
    public boolean hasChapterCount() {
      return ((bitField0_ & 0x00001000) == 0x00001000);
    }
    /**
     * <code>optional int32 chapterCount = 14;</code>
     */
    public int getChapterCount() {
      return chapterCount_;
    }

    // optional string ihash = 15;
    public static final int IHASH_FIELD_NUMBER = 15;
    /**
     * Holds the message's last presence bit, 0x2000; the builder stores the same field at 0x4000.
     */
    private Object ihash_;
    /**
     * <code>optional string ihash = 15;</code>
     */
    public boolean hasIhash() {
      return ((bitField0_ & 0x00002000) == 0x00002000);
    }
    /**
     * <code>optional string ihash = 15;</code>
     */
    public String getIhash() {
      Object ref = ihash_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          ihash_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string ihash = 15;</code>
     */
    public ByteString getIhashBytes() {
      Object ref = ihash_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8((String) ref);
        ihash_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Sets the values that getters report for absent fields. The empty list is shared and
     * immutable, which is why every path that adds genres first moves to a fresh list.
     */
    private void initFields() {
      title_ = "";
      link_ = "";
      uniq_ = "";
      genres_ = Collections.emptyList();;
      author_ = "";
      summary_ = "";
      cover_ = "";
      imageS2_ = "";
      metaId_ = "";
      rating_ = 0;
      readingDir_ = false;
      status_ = 0;
      parserId_ = 0;
      chapterCount_ = 0;
      ihash_ = "";
    }
    /**
     * Three-state cache: -1 not yet checked, 0 missing a required field, 1 complete. The cache
     * holds because presence bits are not changed after construction.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // Only title, link and uniq are required; every other field may be absent.
      if (!hasTitle()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasLink()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasUniq()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes each set field with its tag, in field-number order, matching the count from
     * getSerializedSize.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Called for its side effect. It fills genresMemoizedSerializedSize, which the packed length
      // prefix below needs; without it the prefix would be the initial -1.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getTitleBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getLinkBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getUniqBytes());
      }
      // Genres are always written packed under tag 34, as one length prefix followed by the raw
      // varints. Nothing is written for an empty list, and the loop then does nothing.
      if (getGenresList().size() > 0) {
        output.writeRawVarint32(34);
        output.writeRawVarint32(genresMemoizedSerializedSize);
      }
      for (int i = 0; i < genres_.size(); i++) {
        output.writeInt32NoTag(genres_.get(i));
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(5, getAuthorBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(6, getSummaryBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeBytes(7, getCoverBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(8, getImageS2Bytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeBytes(9, getMetaIdBytes());
      }
      // Scalars are written only when their presence bit is set, so an explicit 0 or false still
      // goes on the wire and an absent value does not.
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeInt32(10, rating_);
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        output.writeBool(11, readingDir_);
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        output.writeInt32(12, status_);
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        output.writeInt32(13, parserId_);
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        output.writeInt32(14, chapterCount_);
      }
      if (((bitField0_ & 0x00002000) == 0x00002000)) {
        output.writeBytes(15, getIhashBytes());
      }
    }

    /**
     * Total encoded size, -1 until first computed and reused by every later call.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Adds up tag, length and data bytes for each set field. For example, a title of "ab" alone
     * gives 1 tag byte + 1 length byte + 2 data bytes = 4.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getTitleBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getLinkBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getUniqBytes());
      }
      {
        // Worked example: genres [3, 300] encode as 1 + 2 varint bytes, so dataSize is 3. One tag
        // byte for 34 and one byte for the length 3 bring the total to 5. A negative genre costs
        // 10 bytes.
        int dataSize = 0;
        for (int i = 0; i < genres_.size(); i++) {
          dataSize += com.google.protobuf.CodedOutputStream
            .computeInt32SizeNoTag(genres_.get(i));
        }
        size += dataSize;
        // Tag 34 fits in one varint byte, hence the constant 1. The length prefix is counted only
        // when the list is non-empty, matching writeTo.
        if (!getGenresList().isEmpty()) {
          size += 1;
          size += com.google.protobuf.CodedOutputStream
              .computeInt32SizeNoTag(dataSize);
        }
        // Stored even when zero, so writeTo always sees a computed value.
        genresMemoizedSerializedSize = dataSize;
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(5, getAuthorBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(6, getSummaryBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(7, getCoverBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(8, getImageS2Bytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(9, getMetaIdBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(10, rating_);
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(11, readingDir_);
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(12, status_);
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(13, parserId_);
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(14, chapterCount_);
      }
      if (((bitField0_ & 0x00002000) == 0x00002000)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(15, getIhashBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    /**
     * Gives Java serialization the base class's replacement object instead of writing these fields
     * directly.
     */
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }
    
    /**
     * Every parseFrom overload delegates to PARSER, which also rejects a message missing title,
     * link or uniq.
     */
    public static ProtoManga parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ProtoManga parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ProtoManga parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static ProtoManga parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Reads the stream to its end as one message.
     */
    public static ProtoManga parseFrom(InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static ProtoManga parseFrom(
        InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Expects a varint length before the message, so several messages can follow one another on a
     * stream; it returns null at a clean end of stream.
     */
    public static ProtoManga parseDelimitedFrom(InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static ProtoManga parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    /**
     * Reads from an existing CodedInputStream and respects any limit the caller has pushed.
     */
    public static ProtoManga parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static ProtoManga parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    /**
     * Starts from an empty builder with no field set.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies every set field of prototype into a fresh builder through mergeFrom.
     */
    public static Builder newBuilder(ProtoManga prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Protobuf type {@code ProtoManga}
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<
          ProtoManga, Builder>
        implements ProtoMangaOrBuilder {
      // Construct using ProtoManga.newBuilder()
      private Builder() {
        // maybeForceBuilderInitialization does nothing here, so construction only applies the
        // field initializers.
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Restores every field to its default and clears its presence bit. That includes bit 0x08,
       * so the next genre added allocates a new list instead of changing a list a built message
       * may share.
       */
      public Builder clear() {
        super.clear();
        title_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        link_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        uniq_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        genres_ = Collections.emptyList();;
        bitField0_ = (bitField0_ & ~0x00000008);
        author_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        summary_ = "";
        bitField0_ = (bitField0_ & ~0x00000020);
        cover_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        imageS2_ = "";
        bitField0_ = (bitField0_ & ~0x00000080);
        metaId_ = "";
        bitField0_ = (bitField0_ & ~0x00000100);
        rating_ = 0;
        bitField0_ = (bitField0_ & ~0x00000200);
        readingDir_ = false;
        bitField0_ = (bitField0_ & ~0x00000400);
        status_ = 0;
        bitField0_ = (bitField0_ & ~0x00000800);
        parserId_ = 0;
        bitField0_ = (bitField0_ & ~0x00001000);
        chapterCount_ = 0;
        bitField0_ = (bitField0_ & ~0x00002000);
        ihash_ = "";
        bitField0_ = (bitField0_ & ~0x00004000);
        return this;
      }
      
      /**
       * Takes a snapshot with buildPartial and merges it into a fresh builder. buildPartial
       * freezes this builder's genres, so both builders share the read-only list until either adds
       * a genre and ensureGenresIsMutable copies it.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public ProtoManga getDefaultInstanceForType() {
        return ProtoManga.getDefaultInstance();
      }
      
      /**
       * Throws an unchecked UninitializedMessageException when title, link or uniq is unset;
       * buildPartial alone returns the incomplete message.
       */
      public ProtoManga build() {
        ProtoManga result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies values straight across but remaps presence bits, because the builder spends bit
       * 0x08 on genres ownership. Builder 0x10 (author) becomes message 0x08, 0x20 becomes 0x10,
       * and so on, up to 0x4000 becoming 0x2000.
       */
      public ProtoManga buildPartial() {
        ProtoManga result = new ProtoManga(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        // Values are copied even when their bit is clear; they are then the defaults, and the
        // result's hasX still reports false.
        result.title_ = title_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.link_ = link_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.uniq_ = uniq_;
        // Hands the list to the message read-only and drops ownership, so a later addGenres on
        // this builder copies it instead of altering the built message.
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          genres_ = Collections.unmodifiableList(genres_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.genres_ = genres_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000008;
        }
        result.author_ = author_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000010;
        }
        result.summary_ = summary_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000020;
        }
        result.cover_ = cover_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000040;
        }
        result.imageS2_ = imageS2_;
        if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
          to_bitField0_ |= 0x00000080;
        }
        result.metaId_ = metaId_;
        if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
          to_bitField0_ |= 0x00000100;
        }
        result.rating_ = rating_;
        if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
          to_bitField0_ |= 0x00000200;
        }
        result.readingDir_ = readingDir_;
        if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
          to_bitField0_ |= 0x00000400;
        }
        result.status_ = status_;
        if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
          to_bitField0_ |= 0x00000800;
        }
        result.parserId_ = parserId_;
        if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
          to_bitField0_ |= 0x00001000;
        }
        result.chapterCount_ = chapterCount_;
        if (((from_bitField0_ & 0x00004000) == 0x00004000)) {
          to_bitField0_ |= 0x00002000;
        }
        result.ihash_ = ihash_;
        result.bitField0_ = to_bitField0_;
        return result;
      }
      
      /**
       * Overwrites each singular field that other has set and appends other's genres. For
       * instance, builder genres [1] merged with [2, 3] give [1, 2, 3].
       */
      public Builder mergeFrom(ProtoManga other) {
        // Identity check: the default instance has no field set, so merging it would change
        // nothing.
        if (other == ProtoManga.getDefaultInstance()) return this;
        if (other.hasTitle()) {
          bitField0_ |= 0x00000001;
          // Copies the stored object as it is, String or ByteString, without conversion.
          title_ = other.title_;
        }
        if (other.hasLink()) {
          bitField0_ |= 0x00000002;
          link_ = other.link_;
        }
        if (other.hasUniq()) {
          bitField0_ |= 0x00000004;
          uniq_ = other.uniq_;
        }
        // When this builder has no genres, it borrows other's read-only list and marks it as not
        // owned. Otherwise it makes sure it owns its list, copying if needed, and appends.
        if (!other.genres_.isEmpty()) {
          if (genres_.isEmpty()) {
            genres_ = other.genres_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureGenresIsMutable();
            genres_.addAll(other.genres_);
          }
        }
        if (other.hasAuthor()) {
          bitField0_ |= 0x00000010;
          author_ = other.author_;
        }
        if (other.hasSummary()) {
          bitField0_ |= 0x00000020;
          summary_ = other.summary_;
        }
        if (other.hasCover()) {
          bitField0_ |= 0x00000040;
          cover_ = other.cover_;
        }
        if (other.hasImageS2()) {
          bitField0_ |= 0x00000080;
          imageS2_ = other.imageS2_;
        }
        if (other.hasMetaId()) {
          bitField0_ |= 0x00000100;
          metaId_ = other.metaId_;
        }
        // Scalar fields go through their setters, which also set the builder's presence bits.
        if (other.hasRating()) {
          setRating(other.getRating());
        }
        if (other.hasReadingDir()) {
          setReadingDir(other.getReadingDir());
        }
        if (other.hasStatus()) {
          setStatus(other.getStatus());
        }
        if (other.hasParserId()) {
          setParserId(other.getParserId());
        }
        if (other.hasChapterCount()) {
          setChapterCount(other.getChapterCount());
        }
        if (other.hasIhash()) {
          // Ihash presence is builder bit 0x4000, not the message's 0x2000.
          bitField0_ |= 0x00004000;
          ihash_ = other.ihash_;
        }
        return this;
      }
      
      /**
       * Applies the same required-field rule as the message but recomputes it on each call, since
       * builder fields keep changing.
       */
      public final boolean isInitialized() {
        if (!hasTitle()) {
          
          return false;
        }
        if (!hasLink()) {
          
          return false;
        }
        if (!hasUniq()) {
          
          return false;
        }
        return true;
      }
      
      /**
       * Parses a whole message and then merges it. On a parse error, the finally block still
       * merges the fields read before the failure, and then the exception propagates.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        ProtoManga parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // The unfinished message holds what the streaming constructor decoded before it failed.
          parsedMessage = (ProtoManga) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder presence bits: 0x01 title, 0x02 link, 0x04 uniq, 0x08 set while this builder owns
       * a mutable genres list, then 0x10 author through 0x4000 ihash.
       */
      private int bitField0_;
      
      // required string title = 1;
      private Object title_ = "";
      /**
       * <code>required string title = 1;</code>
       */
      public boolean hasTitle() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>required string title = 1;</code>
       */
      public String getTitle() {
        // Unlike the message getter, this caches the decoded String even for malformed UTF-8, so
        // the raw bytes are replaced by the decoded text.
        Object ref = title_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
              .toStringUtf8();
          title_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>required string title = 1;</code>
       */
      public ByteString getTitleBytes() {
        Object ref = title_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          title_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>required string title = 1;</code>
       */
      public Builder setTitle(
          String value) {
        // Rejects null with NullPointerException. An empty string is accepted and still counts as
        // present, which satisfies build's required check.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        title_ = value;
        
        return this;
      }
      /**
       * <code>required string title = 1;</code>
       */
      public Builder clearTitle() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Clearing title makes build fail until it is set again.
        title_ = getDefaultInstance().getTitle();
        
        return this;
      }
      /**
       * <code>required string title = 1;</code>
       */
      public Builder setTitleBytes(
          ByteString value) {
        // Stores the bytes without checking UTF-8; getTitle decodes them later.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        title_ = value;
        
        return this;
      }
      
      // required string link = 2;
      private Object link_ = "";
      /**
       * <code>required string link = 2;</code>
       */
      public boolean hasLink() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * <code>required string link = 2;</code>
       */
      public String getLink() {
        Object ref = link_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
              .toStringUtf8();
          link_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>required string link = 2;</code>
       */
      public ByteString getLinkBytes() {
        Object ref = link_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          link_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>required string link = 2;</code>
       */
      public Builder setLink(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        link_ = value;
        
        return this;
      }
      /**
       * <code>required string link = 2;</code>
       */
      public Builder clearLink() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Clearing link, like title, makes build fail until it is set again.
        link_ = getDefaultInstance().getLink();
        
        return this;
      }
      /**
       * <code>required string link = 2;</code>
       */
      public Builder setLinkBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        link_ = value;
        
        return this;
      }
      
      // required string uniq = 3;
      private Object uniq_ = "";
      /**
       * <code>required string uniq = 3;</code>
       */
      public boolean hasUniq() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * <code>required string uniq = 3;</code>
       */
      public String getUniq() {
        Object ref = uniq_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
              .toStringUtf8();
          uniq_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>required string uniq = 3;</code>
       */
      public ByteString getUniqBytes() {
        Object ref = uniq_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          uniq_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>required string uniq = 3;</code>
       */
      public Builder setUniq(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        uniq_ = value;
        
        return this;
      }
      /**
       * <code>required string uniq = 3;</code>
       */
      public Builder clearUniq() {
        bitField0_ = (bitField0_ & ~0x00000004);
        // Uniq is also required, so clearing it makes build fail until it is set again.
        uniq_ = getDefaultInstance().getUniq();
        
        return this;
      }
      /**
       * <code>required string uniq = 3;</code>
       */
      public Builder setUniqBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        uniq_ = value;
        
        return this;
      }
      
      // repeated int32 genres = 4;
      private List<Integer> genres_ = Collections.emptyList();;
      /**
       * Copy-on-write. While bit 0x08 is clear, genres_ may be the shared empty list or a list a
       * message also holds, so the first change copies it into a new ArrayList and sets the bit.
       */
      private void ensureGenresIsMutable() {
        if (!((bitField0_ & 0x00000008) == 0x00000008)) {
          genres_ = new ArrayList<Integer>(genres_);
          bitField0_ |= 0x00000008;
         }
      }
      /**
       * <code>repeated int32 genres = 4;</code>
       */
      public List<Integer>
          getGenresList() {
        // Read-only view over the builder's current list; while this builder owns its list, later
        // additions show through a view taken earlier.
        return Collections.unmodifiableList(genres_);
      }
      /**
       * <code>repeated int32 genres = 4;</code>
       */
      public int getGenresCount() {
        return genres_.size();
      }
      /**
       * <code>repeated int32 genres = 4;</code>
       */
      public int getGenres(int index) {
        return genres_.get(index);
      }
      /**
       * <code>repeated int32 genres = 4;</code>
       */
      public Builder setGenres(
          int index, int value) {
        // Replaces one position after making sure the list is owned; an index outside the list
        // throws from List.set.
        ensureGenresIsMutable();
        genres_.set(index, value);
        
        return this;
      }
      /**
       * <code>repeated int32 genres = 4;</code>
       */
      public Builder addGenres(int value) {
        ensureGenresIsMutable();
        genres_.add(value);
        
        return this;
      }
      /**
       * <code>repeated int32 genres = 4;</code>
       */
      public Builder addAllGenres(
          Iterable<? extends Integer> values) {
        ensureGenresIsMutable();
        // Appends each value from values to the owned list, after the same ownership step as
        // addGenres.
        GeneratedMessageLite.Builder.addAll(
            values, genres_);
        
        return this;
      }
      /**
       * <code>repeated int32 genres = 4;</code>
       */
      public Builder clearGenres() {
        // Goes back to the shared empty list and gives up ownership, so the next addGenres
        // allocates a new one.
        genres_ = Collections.emptyList();;
        bitField0_ = (bitField0_ & ~0x00000008);
        
        return this;
      }
      
      // optional string author = 5;
      private Object author_ = "";
      /**
       * <code>optional string author = 5;</code>
       */
      public boolean hasAuthor() {
        // Author's builder bit is 0x10, one position above its message bit.
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      /**
       * <code>optional string author = 5;</code>
       */
      public String getAuthor() {
        Object ref = author_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
              .toStringUtf8();
          author_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string author = 5;</code>
       */
      public ByteString getAuthorBytes() {
        Object ref = author_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          author_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string author = 5;</code>
       */
      public Builder setAuthor(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  // An empty value still marks the field present, so writeTo emits an empty field 5.
  bitField0_ |= 0x00000010;
        author_ = value;
        
        return this;
      }
      /**
       * <code>optional string author = 5;</code>
       */
      public Builder clearAuthor() {
        bitField0_ = (bitField0_ & ~0x00000010);
        // The cleared value comes from the default instance, which is the empty string set by
        // initFields.
        author_ = getDefaultInstance().getAuthor();
        
        return this;
      }
      /**
       * <code>optional string author = 5;</code>
       */
      public Builder setAuthorBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        author_ = value;
        
        return this;
      }
      
      // optional string summary = 6;
      private Object summary_ = "";
      /**
       * <code>optional string summary = 6;</code>
       */
      public boolean hasSummary() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      /**
       * <code>optional string summary = 6;</code>
       */
      public String getSummary() {
        Object ref = summary_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
              .toStringUtf8();
          summary_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string summary = 6;</code>
       */
      public ByteString getSummaryBytes() {
        Object ref = summary_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          summary_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string summary = 6;</code>
       */
      public Builder setSummary(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000020;
        summary_ = value;
        
        return this;
      }
      /**
       * <code>optional string summary = 6;</code>
       */
      public Builder clearSummary() {
        bitField0_ = (bitField0_ & ~0x00000020);
        summary_ = getDefaultInstance().getSummary();
        
        return this;
      }
      /**
       * <code>optional string summary = 6;</code>
       */
      public Builder setSummaryBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000020;
        summary_ = value;
        
        return this;
      }
      
      // optional string cover = 7;
      private Object cover_ = "";
      /**
       * <code>optional string cover = 7;</code>
       */
      public boolean hasCover() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      /**
       * <code>optional string cover = 7;</code>
       */
      public String getCover() {
        Object ref = cover_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
              .toStringUtf8();
          cover_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string cover = 7;</code>
       */
      public ByteString getCoverBytes() {
        Object ref = cover_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          cover_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string cover = 7;</code>
       */
      public Builder setCover(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        cover_ = value;
        
        return this;
      }
      /**
       * <code>optional string cover = 7;</code>
       */
      public Builder clearCover() {
        bitField0_ = (bitField0_ & ~0x00000040);
        cover_ = getDefaultInstance().getCover();
        
        return this;
      }
      /**
       * <code>optional string cover = 7;</code>
       */
      public Builder setCoverBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        cover_ = value;
        
        return this;
      }

      // optional string imageS2 = 8;
      private Object imageS2_ = "";
      /**
       * <code>optional string imageS2 = 8;</code>
       */
      public boolean hasImageS2() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      /**
       * <code>optional string imageS2 = 8;</code>
       */
      public String getImageS2() {
        Object ref = imageS2_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
              .toStringUtf8();
          imageS2_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string imageS2 = 8;</code>
       */
      public ByteString getImageS2Bytes() {
        Object ref = imageS2_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8((String) ref);
          imageS2_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string imageS2 = 8;</code>
       */
      public Builder setImageS2(
              String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000080;
        imageS2_ = value;

        return this;
      }
      /**
       * <code>optional string imageS2 = 8;</code>
       */
      public Builder clearImageS2() {
        bitField0_ = (bitField0_ & ~0x00000080);
        imageS2_ = getDefaultInstance().getImageS2();

        return this;
      }
      /**
       * <code>optional string imageS2 = 8;</code>
       */
      public Builder setImageS2Bytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000080;
        imageS2_ = value;

        return this;
      }

      // optional string metaId = 9;
      private Object metaId_ = "";
      /**
       * <code>optional string metaId = 9;</code>
       */
      public boolean hasMetaId() {
        return ((bitField0_ & 0x00000100) == 0x00000100);
      }
      /**
       * <code>optional string metaId = 9;</code>
       */
      public String getMetaId() {
        Object ref = metaId_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
              .toStringUtf8();
          metaId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string metaId = 9;</code>
       */
      public ByteString getMetaIdBytes() {
        Object ref = metaId_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8((String) ref);
          metaId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string metaId = 9;</code>
       */
      public Builder setMetaId(
              String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000100;
        metaId_ = value;

        return this;
      }
      /**
       * <code>optional string metaId = 9;</code>
       */
      public Builder clearMetaId() {
        bitField0_ = (bitField0_ & ~0x00000100);
        metaId_ = getDefaultInstance().getMetaId();

        return this;
      }
      /**
       * <code>optional string metaId = 9;</code>
       */
      public Builder setMetaIdBytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000100;
        metaId_ = value;

        return this;
      }
      
      // optional int32 rating = 10;
      private int rating_ ;
      /**
       * <code>optional int32 rating = 10;</code>
       */
      public boolean hasRating() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
      }
      /**
       * <code>optional int32 rating = 10;</code>
       */
      public int getRating() {
        return rating_;
      }
      /**
       * <code>optional int32 rating = 10;</code>
       */
      public Builder setRating(int value) {
        // Builder bit 0x200 maps to message bit 0x100 in buildPartial.
        bitField0_ |= 0x00000200;
        rating_ = value;
        
        return this;
      }
      /**
       * <code>optional int32 rating = 10;</code>
       */
      public Builder clearRating() {
        bitField0_ = (bitField0_ & ~0x00000200);
        // Resets to 0 and drops presence, so the field is not written at all.
        rating_ = 0;
        
        return this;
      }
      
      // optional bool readingDir = 11;
      private boolean readingDir_ ;
      /**
       * <code>optional bool readingDir = 11;</code>
       */
      public boolean hasReadingDir() {
        return ((bitField0_ & 0x00000400) == 0x00000400);
      }
      /**
       * <code>optional bool readingDir = 11;</code>
       */
      public boolean getReadingDir() {
        return readingDir_;
      }
      /**
       * <code>optional bool readingDir = 11;</code>
       */
      public Builder setReadingDir(boolean value) {
        // Setting false still marks presence, so an explicit false is written as field 11.
        bitField0_ |= 0x00000400;
        readingDir_ = value;
        
        return this;
      }
      /**
       * <code>optional bool readingDir = 11;</code>
       */
      public Builder clearReadingDir() {
        bitField0_ = (bitField0_ & ~0x00000400);
        readingDir_ = false;
        
        return this;
      }
      
      // optional int32 status = 12;
      private int status_ ;
      /**
       * <code>optional int32 status = 12;</code>
       */
      public boolean hasStatus() {
        return ((bitField0_ & 0x00000800) == 0x00000800);
      }
      /**
       * <code>optional int32 status = 12;</code>
       */
      public int getStatus() {
        return status_;
      }
      /**
       * <code>optional int32 status = 12;</code>
       */
      public Builder setStatus(int value) {
        // Builder bit 0x800 becomes message bit 0x400 in buildPartial.
        bitField0_ |= 0x00000800;
        status_ = value;
        
        return this;
      }
      /**
       * <code>optional int32 status = 12;</code>
       */
      public Builder clearStatus() {
        bitField0_ = (bitField0_ & ~0x00000800);
        status_ = 0;
        
        return this;
      }
      
      // optional int32 parserId = 13;
      private int parserId_ ;
      /**
       * <code>optional int32 parserId = 13;</code>
       */
      public boolean hasParserId() {
        return ((bitField0_ & 0x00001000) == 0x00001000);
      }
      /**
       * <code>optional int32 parserId = 13;</code>
       */
      public int getParserId() {
        return parserId_;
      }
      /**
       * <code>optional int32 parserId = 13;</code>
       */
      public Builder setParserId(int value) {
        bitField0_ |= 0x00001000;
        parserId_ = value;
        
        return this;
      }
      /**
       * <code>optional int32 parserId = 13;</code>
       */
      public Builder clearParserId() {
        bitField0_ = (bitField0_ & ~0x00001000);
        parserId_ = 0;
        
        return this;
      }
      
      // optional int32 chapterCount = 14;
      private int chapterCount_ ;
      /**
       * <code>optional int32 chapterCount = 14;</code>
       */
      public boolean hasChapterCount() {
        return ((bitField0_ & 0x00002000) == 0x00002000);
      }
      /**
       * <code>optional int32 chapterCount = 14;</code>
       */
      public int getChapterCount() {
        return chapterCount_;
      }
      /**
       * <code>optional int32 chapterCount = 14;</code>
       */
      public Builder setChapterCount(int value) {
        // Builder bit 0x2000 becomes message bit 0x1000 in buildPartial.
        bitField0_ |= 0x00002000;
        chapterCount_ = value;
        
        return this;
      }
      /**
       * <code>optional int32 chapterCount = 14;</code>
       */
      public Builder clearChapterCount() {
        bitField0_ = (bitField0_ & ~0x00002000);
        chapterCount_ = 0;
        
        return this;
      }

      // optional string ihash = 15;
      private Object ihash_ = "";
      /**
       * <code>optional string ihash = 15;</code>
       */
      public boolean hasIhash() {
        // Highest builder bit, 0x4000, which clear() also resets.
        return ((bitField0_ & 0x00004000) == 0x00004000);
      }
      /**
       * <code>optional string ihash = 15;</code>
       */
      public String getIhash() {
        Object ref = ihash_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
                  .toStringUtf8();
          ihash_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string ihash = 15;</code>
       */
      public ByteString getIhashBytes() {
        Object ref = ihash_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8((String) ref);
          ihash_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string ihash = 15;</code>
       */
      public Builder setIhash(
              String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        // Like the other string setters, this stores the value as given; conversion to bytes waits
        // for serialization.
        bitField0_ |= 0x00004000;
        ihash_ = value;

        return this;
      }
      /**
       * <code>optional string ihash = 15;</code>
       */
      public Builder clearIhash() {
        bitField0_ = (bitField0_ & ~0x00004000);
        ihash_ = getDefaultInstance().getIhash();

        return this;
      }
      /**
       * <code>optional string ihash = 15;</code>
       */
      public Builder setIhashBytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00004000;
        ihash_ = value;

        return this;
      }
    }
    
    static {
      // Runs once when the class loads, so defaultInstance is set before any caller can reach
      // getDefaultInstance. The no-init constructor leaves fields null, and initFields then fills
      // in the defaults.
      defaultInstance = new ProtoManga(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Read accessors shared by the message and its Builder, so code can inspect either one without
   * knowing whether it is finished. hasX reports presence for singular fields, and the genres
   * methods expose the repeated list.
   */
  public interface ProtoMangaOrBuilder extends
      MessageLiteOrBuilder {
    
    // required string title = 1;
    /**
     * <code>required string title = 1;</code>
     */
    boolean hasTitle();
    /**
     * <code>required string title = 1;</code>
     */
    String getTitle();
    /**
     * <code>required string title = 1;</code>
     */
    ByteString
        getTitleBytes();
    
    // required string link = 2;
    /**
     * <code>required string link = 2;</code>
     */
    boolean hasLink();
    /**
     * <code>required string link = 2;</code>
     */
    String getLink();
    /**
     * <code>required string link = 2;</code>
     */
    ByteString
        getLinkBytes();
    
    // required string uniq = 3;
    /**
     * <code>required string uniq = 3;</code>
     */
    boolean hasUniq();
    /**
     * <code>required string uniq = 3;</code>
     */
    String getUniq();
    /**
     * <code>required string uniq = 3;</code>
     */
    ByteString
        getUniqBytes();
    
    // repeated int32 genres = 4;
    /**
     * <code>repeated int32 genres = 4;</code>
     */
    List<Integer> getGenresList();
    /**
     * <code>repeated int32 genres = 4;</code>
     */
    int getGenresCount();
    /**
     * <code>repeated int32 genres = 4;</code>
     */
    int getGenres(int index);
    
    // optional string author = 5;
    /**
     * <code>optional string author = 5;</code>
     */
    boolean hasAuthor();
    /**
     * <code>optional string author = 5;</code>
     */
    String getAuthor();
    /**
     * <code>optional string author = 5;</code>
     */
    ByteString
        getAuthorBytes();
    
    // optional string summary = 6;
    /**
     * <code>optional string summary = 6;</code>
     */
    boolean hasSummary();
    /**
     * <code>optional string summary = 6;</code>
     */
    String getSummary();
    /**
     * <code>optional string summary = 6;</code>
     */
    ByteString
        getSummaryBytes();
    
    // optional string cover = 7;
    /**
     * <code>optional string cover = 7;</code>
     */
    boolean hasCover();
    /**
     * <code>optional string cover = 7;</code>
     */
    String getCover();
    /**
     * <code>optional string cover = 7;</code>
     */
    ByteString
        getCoverBytes();

    // optional string imageS2 = 8;
    /**
     * <code>optional string imageS2 = 8;</code>
     */
    boolean hasImageS2();
    /**
     * <code>optional string imageS2 = 8;</code>
     */
    String getImageS2();
    /**
     * <code>optional string imageS2 = 8;</code>
     */
    ByteString
    getImageS2Bytes();

    // optional string metaId = 9;
    /**
     * <code>optional string metaId = 9;</code>
     */
    boolean hasMetaId();
    /**
     * <code>optional string metaId = 9;</code>
     */
    String getMetaId();
    /**
     * <code>optional string metaId = 9;</code>
     */
    ByteString
    getMetaIdBytes();
    
    // optional int32 rating = 10;
    /**
     * <code>optional int32 rating = 10;</code>
     */
    boolean hasRating();
    /**
     * <code>optional int32 rating = 10;</code>
     */
    int getRating();
    
    // optional bool readingDir = 11;
    /**
     * <code>optional bool readingDir = 11;</code>
     */
    boolean hasReadingDir();
    /**
     * <code>optional bool readingDir = 11;</code>
     */
    boolean getReadingDir();
    
    // optional int32 status = 12;
    /**
     * <code>optional int32 status = 12;</code>
     */
    boolean hasStatus();
    /**
     * <code>optional int32 status = 12;</code>
     */
    int getStatus();
    
    // optional int32 parserId = 13;
    /**
     * <code>optional int32 parserId = 13;</code>
     */
    boolean hasParserId();
    /**
     * <code>optional int32 parserId = 13;</code>
     */
    int getParserId();
    
    // optional int32 chapterCount = 14;
    /**
     * <code>optional int32 chapterCount = 14;</code>
     */
    boolean hasChapterCount();
    /**
     * <code>optional int32 chapterCount = 14;</code>
     */
    int getChapterCount();

    // optional string ihash = 15;
    /**
     * <code>optional string ihash = 15;</code>
     */
    boolean hasIhash();
    /**
     * <code>optional string ihash = 15;</code>
     */
    String getIhash();
    /**
     * <code>optional string ihash = 15;</code>
     */
    ByteString
    getIhashBytes();
  }
}
