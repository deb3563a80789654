/*
 * Saves and loads engine snapshots. The format is an uncompressed header holding a writeUTF line
 * with prefix and version followed by major and minor ints, then a GZIP stream of Java
 * serialization. That stream holds the engine signature, the root class name, the model name, the
 * engine object, and finally the custom tail written by writeAll and read by readCustomData2.
 * Loading checks version compatibility, the signature and whether the model class can be loaded
 * before reading the engine itself. Two factories wrap streams to report save size and load
 * progress.
 */
package com.miremex.engine.internal;

import com.miremex.engine.Engine;
import com.miremex.engine.ModelPropertyName;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.presentation.ProgressConsumer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SnapshotUtils {
    /**
     * Throws even when invoked reflectively, so the class holds static methods only.
     */
    private SnapshotUtils(){
        throw new UnsupportedOperationException();
    }

    public static Engine loadSnapshot(InputStream in, Engine engine) throws IOException, ClassNotFoundException {
        try {
            // The header is read from the raw stream before GZIP wrapping because saveSnapshot
            // writes it uncompressed.
            Version version = readHeader(in);

            // The old-version hint is added only when LATEST is after the snapshot's version, that
            // is, for older snapshots.
            if (!Version.LATEST.isCompatible(version)) {
                throw new RuntimeException(SharedUtils.formatSafe(Messages.VERSION_MISMATCH,
                        version, Version.LATEST, (Version.LATEST.isAfter(version) ? Messages.OLD_VERSION_HINT : "")
                ));
            }

            // Closing this stream also revokes the field accessibility granted during reading.
            try (SnapshotInputStream oin = new SnapshotInputStream(new GZIPInputStream(new BufferedInputStream(in)), version, engine)) {
                Engine result;
                // Reads happen in the same order saveSnapshot writes: signature, class name, model
                // name, engine, then the custom tail.
                String signature = (String) oin.readObject();
                String expectedSignature = computeEngineSignature();
                if (!signature.equals(expectedSignature)) {
                    throw EngineUtilities.formatRuntimeError(Messages.ENGINE_SIGNATURE_MISMATCH,
                            EngineUtilities.getVersion(), expectedSignature, signature
                    );
                }

                String modelClassName = (String) oin.readObject();
                String modelName = (String) oin.readObject();

                try {
                    // Catching Throwable also covers linkage errors, so any failure to load the
                    // model class becomes one readable error.
                    Class.forName(modelClassName);
                } catch (Throwable t) {
                    throw EngineUtilities.formatRuntimeError(Messages.MODEL_CLASS_NOT_FOUND, modelName, modelClassName);
                }

                result = (Engine) oin.readObject();
                oin.readCustomData2();
                return result;
            }
        } finally {
            // Runs whether loading succeeds or fails.
            System.gc();
        }
    }

    public static void saveSnapshot(OutputStream out, Engine engine) throws IOException{
        // Without a root there is no class name to record.
        if(engine.getRoot() == null){
            throw EngineUtilities.throwRuntimeError("Missing root agent type when saving snapshot. Run the model and pause it before saving snapshot.");
        }

        writeHeader(out, Version.LATEST);
        try(PresentationObjectOutputStream oout = new PresentationObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(out)))){
            if (((ModelVMethods) engine.getVMethods()).getTypeCount() == 0) {
                RuntimeException e = new RuntimeException(Messages.NO_ROOT_AGENT_TYPE);
                StackTraceElement[] stackTrace = e.getStackTrace();
                // Keeps only the outermost stack frame; for a 10-frame trace, only stackTrace[9]
                // remains.
                e.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[]{stackTrace[stackTrace.length - 1]} : stackTrace);
                throw e;
            }

            oout.writeObject(computeEngineSignature());// write signature
            oout.writeObject(EngineUtilities.getTopLevelClassOf(engine.getRoot()).getCanonicalName());
            oout.writeObject(engine.getModelProperties().getStringProperty(ModelPropertyName.MODEL_NAME));
            oout.writeObject(engine);

            oout.writeAll();
        } finally {
            System.gc();
        }
    }

    public static String computeEngineSignature() {
        ByteSink output = new ByteSink();

        // Each declared field of Engine becomes "type name;", for example "int count;", and the
        // entries are sorted, so reflection order does not matter while any change to Engine's
        // fields changes the signature.
        String joinedDeclaredFieldsInfo = Stream.of(Engine.class.getDeclaredFields()).map(f -> f.getType().getCanonicalName() + " " + f.getName() + ";").sorted().collect(Collectors.joining());
        output.write(joinedDeclaredFieldsInfo.getBytes(StandardCharsets.UTF_8));

        byte[] bytes = new byte[output.size()];
        output.copyInto(bytes, 0);

        // The result is the engine version, a dot, and the Base64 of the joined field text.
        return EngineUtilities.getVersion() + "." + Base64.getEncoder().encodeToString(bytes);
    }

    public static void writeHeader(OutputStream out, Version version) throws IOException {
        DataOutputStream dout = new DataOutputStream(out);
        // writeUTF stores a two-byte length before the text, limiting the line to 65535 encoded
        // bytes.
        dout.writeUTF(EngineUtilities.SNAPSHOT_HEADER_PREFIX + version + "\n");
        dout.writeInt(version.getMajor());
        dout.writeInt(version.getMinor());
        dout.flush();
    }

    public static Version readHeader(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        String key = null;
        try {
            // Any read failure, including an early end of stream, leaves key null and is reported
            // as an invalid header.
            key = din.readUTF();
        } catch (Exception ignore) {
        }
        if (key == null || !key.startsWith(EngineUtilities.SNAPSHOT_HEADER_PREFIX)) {
            throw new RuntimeException(Messages.INVALID_SNAPSHOT_HEADER);
        }
        // The version comes from these ints, not from the text line, which is only checked for its
        // prefix.
        int major = din.readInt();
        int minor = din.readInt();
        return new Version(major, minor);
    }

    public static CountingOutputStream createSizeReportingStream(OutputStream stream, ProgressConsumer progressConsumer) {
        return new CountingOutputStream(stream) {
            // Reports once per whole megabyte crossed: a first report at 2.5 MB total shows 2, and
            // the threshold moves to 3 MB.
            private static final long BYTES_PER_MB = 1024 * 1024;
            private long nextThreshold = BYTES_PER_MB;

            @Override
            public void onBytesWritten(long totalBytesWritten) {
                if (totalBytesWritten >= nextThreshold) {
                    progressConsumer.setMessage(SharedUtils.formatSafe(Messages.WRITTEN_MB_PROGRESS, totalBytesWritten / BYTES_PER_MB));
                    // A single large write can cross several thresholds; the loop moves past all
                    // of them so each is reported at most once.
                    while (totalBytesWritten >= nextThreshold) {
                        nextThreshold += BYTES_PER_MB;
                    }
                }
            }
        };
    }

    public static ProgressInputStream createProgressStream(InputStream stream, long totalBytes, ProgressConsumer progressConsumer) {
        return new ProgressInputStream(stream) {
            // Example: with 200 total bytes each byte is worth 0.5 percent, so 150 bytes read
            // reports 75.
            private final double percentPerByte = 100d / totalBytes;
            // Starts at -1 so the first callback always reports.
            private int lastPercent = -1;
            @Override
            public void onCount(long totalBytesRead) {
                int percent = Utilities.roundToInt(totalBytesRead * percentPerByte);
                if (percent != lastPercent) {
                    progressConsumer.setProgress(percent);
                    lastPercent = percent;
                }
            }
        };
    }
}
