/*
 * Supplies the header titles for the metric columns, declared in the same order as the CSV columns
 * that readCSV reads by position.
 */
package vn.calnovex.utils;

public enum MetricConst {
    Label("Label"),
    Samples("# Samples"),
    Average("Average"),
    Median("Median"),
    Line90("90% Line"),
    Line95("95% Line"),
    Line99("99% Line"),
    Min("Min"),
    Max("Max"),
    Error("Error %"),
    Throughput("Throughput"),
    ReceivedKB("Received KB/sec"),
    StdDev("Std. Dev.");

    private String name;

    MetricConst(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
