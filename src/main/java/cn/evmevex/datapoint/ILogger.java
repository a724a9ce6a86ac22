/*
 * A single method receives every line, so any filtering by level is left to the implementation.
 */
package cn.evmevex.datapoint;

/**
 * Receives each line the data point SDK logs, with its android.util.Log level.
 */
public interface ILogger {
    void log(int level, String msg);
}
