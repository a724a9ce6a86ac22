/* Stand-in for the com.dolin.zap logging library (not on any registry): only the members this project calls. */
package com.dolin.zap.entity;

public class Config {

    public final Level logcatLevel;
    public final boolean recordEnable;
    public final Level recordLevel;
    public final boolean compressEnable;
    public final long overdueDay;
    /** Megabytes one day's log file may grow to. */
    public final int fileSizeLimitDay;

    private Config(Builder builder) {
        logcatLevel = builder.logcatLevel;
        recordEnable = builder.recordEnable;
        recordLevel = builder.recordLevel;
        compressEnable = builder.compressEnable;
        overdueDay = builder.overdueDay;
        fileSizeLimitDay = builder.fileSizeLimitDay;
    }

    public static class Builder {
        private Level logcatLevel = Level.DEBUG;
        private boolean recordEnable;
        private Level recordLevel = Level.DEBUG;
        private boolean compressEnable;
        private long overdueDay = 7;
        private int fileSizeLimitDay = 10;

        public Builder setLogcatLevel(Level level) {
            logcatLevel = level;
            return this;
        }

        public Builder setRecordEnable(boolean enable) {
            recordEnable = enable;
            return this;
        }

        public Builder setRecordLevel(Level level) {
            recordLevel = level;
            return this;
        }

        public Builder setCompressEnable(boolean enable) {
            compressEnable = enable;
            return this;
        }

        public Builder setOverdueDay(long days) {
            overdueDay = days;
            return this;
        }

        public Builder setFileSizeLimitDay(int megabytes) {
            fileSizeLimitDay = megabytes;
            return this;
        }

        public Config create() {
            return new Config(this);
        }
    }
}
