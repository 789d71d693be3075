/*
 * Builds one Excel workbook from the aggregate-report CSV files found under a folder. It picks the
 * folder, then asks the shared ExcelUtils instance to list the CSV files, parse them into rows
 * keyed by file name, and write those rows to a new .xlsx in the same folder. The three calls must
 * run in this order, because each one consumes the previous result.
 */
package vn.calnovex;

import java.util.HashMap;
import java.util.List;

import vn.calnovex.utils.ExcelUtils;
import vn.calnovex.utils.PerfMetricsModel;

public class Main {
    public static void main(String[] args) {
        System.out.println("=================================================================================================");
        System.out.println("| Starting convert the Aggregate Report to CSV file from JTL file                               |");
        System.out.println("| Developed by Sample team, please visit site.example for more information about me             |");
        System.out.println("=================================================================================================");

        // The folder defaults to res under the working directory; a first command-line argument
        // replaces it, and any further arguments are ignored.
        String folderPath = System.getProperty("user.dir") + "/res";

        if (args.length > 0) {
            folderPath = args[0];
        }

        ExcelUtils excelUtils = ExcelUtils.getInstance();
        List<String> csvFiles = excelUtils.listAllCSVFiles(folderPath);
        HashMap<String, List<PerfMetricsModel>> metrics = excelUtils.createReport(csvFiles);

        // The millisecond clock gives each run its own name, such as report_<millis>.xlsx inside
        // the scanned folder.
        String fileName = String.format("%s/report_%s.xlsx", folderPath, System.currentTimeMillis());

        excelUtils.writeDataToExcel(fileName, metrics);
        System.out.println("Generate report successfully! Please check the file: " + fileName);
    }
}
