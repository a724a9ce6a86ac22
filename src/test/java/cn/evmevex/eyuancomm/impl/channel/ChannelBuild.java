/*
 * A Robolectric runner that rewrites the resource package for one channel before a test class
 * runs. getBuildSystemApiProperties reads the channel from the class's @Channel and copies the
 * package named by android_resource_apk next to itself. It edits the properties file inside the
 * copy through a zip file system and points android_resource_apk at the copy. A class run with
 * this runner but without @Channel gets null from getAnnotation, so value() throws.
 */
package cn.evmevex.eyuancomm.impl.channel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class as another channel's build: the app gets the resource package the build made, but with the
 * assets a build with -Dchannel=N ships (yyxx_comm.properties with YYXX_CHANNEL_ID=N). The package is a copy next to
 * the build's own (target/channel-N-resources.ap_), which stays as it is; the test class names N with @Channel.
 */
public class ChannelBuild extends RobolectricTestRunner {

    /**
     * Kept at runtime so the runner can read it by reflection. value is the text written after
     * YYXX_CHANNEL_ID=.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Channel {
        String value();
    }

    private static final String PROPERTIES = "assets/yyxx_game/yyxx_comm.properties";

    public ChannelBuild(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        properties.putAll(super.getBuildSystemApiProperties());
        String channel = getTestClass().getJavaClass().getAnnotation(Channel.class).value();
        Path shipped = Paths.get(properties.getProperty("android_resource_apk"));
        // For example, with channel 3 and a package named resources.ap_, the copy is
        // channel-3-resources.ap_ in the same directory.
        Path apk = shipped.resolveSibling("channel-" + channel + "-" + shipped.getFileName());
        try {
            // REPLACE_EXISTING lets a later run, or another class with the same channel, overwrite
            // a copy left by an earlier one.
            Files.copy(shipped, apk, StandardCopyOption.REPLACE_EXISTING);
            // The zip file system writes the changed entry back into the copy when the block
            // closes it, which is before the property is pointed at the copy.
            try (FileSystem zip = FileSystems.newFileSystem(apk)) {
                Path file = zip.getPath(PROPERTIES);
                String text = Files.readString(file, StandardCharsets.UTF_8);
                // (?m) makes ^ and $ match at each line, so only the YYXX_CHANNEL_ID line changes
                // and the other keys stay. If that line is missing, nothing is added.
                Files.writeString(file, text.replaceAll("(?m)^YYXX_CHANNEL_ID=.*$", "YYXX_CHANNEL_ID=" + channel));
            }
        } catch (IOException e) {
            // Wrapped because the overridden method declares no checked exceptions, so a failed
            // copy or edit stops the runner.
            throw new UncheckedIOException(e);
        }
        properties.setProperty("android_resource_apk", apk.toString());
        return properties;
    }
}
