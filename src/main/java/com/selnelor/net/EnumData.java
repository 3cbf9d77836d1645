/*
 * Nested enums for this package, with static helpers that map some of them to and from integer
 * codes. DaylightSavingType converts both ways over codes 0 to 3, AR_TYPE only decodes codes 0 to
 * 2, and ProgressStatus only encodes, to -1, -2 and -3.
 */
package com.selnelor.net;

class EnumData {
    static enum DaylightSavingType {
        None,
        StartTime,
        EndTime,
        StartAndEndTime;

        /**
         * Unknown codes fall back to None, so GetEnum(7) and GetEnum(0) both return None and the
         * result is never null.
         */
        public static DaylightSavingType GetEnum(int value){
            switch(value){
                case 0: return None;
                case 1: return StartTime;
                case 2: return EndTime;
                case 3: return StartAndEndTime;
                default:
                    return None;
            }
        }

        public static int GetEnumValue(DaylightSavingType d){
            switch(d){
                case None: return 0;
                case StartTime: return 1;
                case EndTime: return 2;
                case StartAndEndTime: return 3;
                default: return 0;
            }
        }
    }

    static enum AR_TYPE {
        Video,
        Meta,
        VideoAndMeta;

        public static AR_TYPE GetEnum(int value){
            switch(value){
                case 0: return Video;
                case 1: return Meta;
                case 2: return VideoAndMeta;
                default:
                    // Unlike DaylightSavingType, an unknown code yields null here, so callers must
                    // check before use.
                    return null;
            }
        }
    }

    static enum ProgressStatus {
        NoneSessionId,
        QuerySizeIsZero,
        CancelArchive;

        public static int GetEnumValue(ProgressStatus p){
            switch(p){
                case NoneSessionId: return -1;
                case QuerySizeIsZero: return -2;
                case CancelArchive: return -3;
                default: return 0;
            }
        }
    }

    static enum ArchiveStatus {
        PacketHeader,
        FrameHeader,
        FrameBody,
        ArchiveEnd
    }

    enum FrameType {
        NONE, VIDEO, AUDIO, META
    }
}
