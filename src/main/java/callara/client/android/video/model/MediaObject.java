package callara.client.android.video.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One recording session: the parts recorded into its folder, and the video they are joined into.
 */
public class MediaObject {

    public final List<MediaPart> mMediaList = new ArrayList<>();
    private final String mKey;
    private final String mOutputDirectory;

    public MediaObject(String key, String outputDirectory) {
        mKey = key;
        mOutputDirectory = outputDirectory;
    }

    public static class MediaPart {
        public String mediaPath;
        public long startTime;
        public long endTime;
        public boolean recording;
        /** Marked for deletion: a second delete press removes it. */
        public boolean remove;

        public int getDuration() {
            return (int) ((recording ? System.currentTimeMillis() : endTime) - startTime);
        }
    }

    /** Starts a new part, recording from now, into a file of the folder named by its start time. */
    public MediaPart buildMediaPart(String extension) {
        MediaPart part = new MediaPart();
        part.mediaPath = mOutputDirectory + File.separator + System.currentTimeMillis() + extension;
        part.startTime = System.currentTimeMillis();
        part.recording = true;
        mMediaList.add(part);
        return part;
    }

    public MediaPart getCurrentPart() {
        return mMediaList.isEmpty() ? null : mMediaList.get(mMediaList.size() - 1);
    }

    /** Milliseconds of all parts, the one recording included. */
    public int getDuration() {
        int duration = 0;
        for (MediaPart part : mMediaList) {
            duration += part.getDuration();
        }
        return duration;
    }

    public void removePart(MediaPart part, boolean deleteFile) {
        mMediaList.remove(part);
        if (deleteFile) {
            new File(part.mediaPath).delete();
        }
    }

    /** Deletes every part and the folder. */
    public void delete() {
        for (MediaPart part : mMediaList) {
            new File(part.mediaPath).delete();
        }
        mMediaList.clear();
        new File(getOutputTempVideoPath()).delete();
        new File(mOutputDirectory).delete();
    }

    public String getOutputTempVideoPath() {
        return mOutputDirectory + File.separator + mKey + ".mp4";
    }

    /** The parts as one ffmpeg input: "concat:part1|part2|...". */
    public String getConcatYUV() {
        StringBuilder builder = new StringBuilder("concat:");
        for (int i = 0; i < mMediaList.size(); i++) {
            if (i > 0) {
                builder.append('|');
            }
            builder.append(mMediaList.get(i).mediaPath);
        }
        return builder.toString();
    }
}
