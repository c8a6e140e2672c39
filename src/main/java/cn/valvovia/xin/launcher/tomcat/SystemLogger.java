/*
 * Writes timestamped log lines to both the console and a daily file under the log folder of the
 * working directory; each instance carries the class name printed in every line. Each level has a
 * plain method and a varargs overload that fills "{}" placeholders with its arguments in order.
 * INFO and DEBUG go to standard output; ERROR, WARN and FATAL go to standard error. Every call
 * formats the time, builds the day's file name, makes sure the file exists through checkFile, and
 * appends the line with appendMethod, which opens and closes the file each time. If the file
 * cannot be created, the line is printed nowhere.
 */
package cn.valvovia.xin.launcher.tomcat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("all")
public class SystemLogger {
    /**
     * 打印到指定文件路径
     */
    private static final String LOG_FILE_PATH = System.getProperty("user.dir") + File.separator + "log" + File.separator;
    /**
     * 打印到指定文件名称
     */
    private static final String LOG_FILE_NAME = "XinLaucher";
    /**
     * 日志文件编码
     */
    private static final String LOG_FILE_ENCODING = "UTF-8";

    /**
     * 日志时间与日期格式
     */
    private static final ThreadLocal<SimpleDateFormat> TIME_SDF = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Each thread gets its own SimpleDateFormat because one instance is not safe to share between
     * threads. DATE_SDF supplies the day used in the file name.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_SDF = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
    private static final int LOG_LEVEL = 3;

    /**
     * 日志所属类名
     */
    private String className;

    /**
     * The fully qualified name is kept, so a logger for EmbededTomcat prints
     * [cn.valvovia.xin.launcher.tomcat.EmbededTomcat] in each line.
     */
    public SystemLogger(Class<?> clazz) {
        this.className = clazz.getName();
    }
    /**
     * info数据输出
     *
     * @param message 输出时间描述
     */
    public void info(String message){
        Date date = new Date();
        String time = TIME_SDF.get().format(date);
        StringBuffer outMsg = new StringBuffer(time + " == [" + this.className + "] [INFO] ==> : " + message);
        String file_suffix = DATE_SDF.get().format(date);
        // The file name is LOG_FILE_PATH, then XinLaucher, then the yyyy-MM-dd day, then .log, so
        // a new file starts whenever the day changes. Time and day come from the same Date, so a
        // line written at midnight goes to the file of its own timestamp.
        String fileName = LOG_FILE_PATH + LOG_FILE_NAME + file_suffix + ".log";
        File file = SystemLogger.checkFile(fileName);
        // A null file means creation failed; the line is then dropped from the console as well,
        // not just from the file.
        if (file != null) {
            System.out.println(outMsg.toString());
            appendMethod(file, outMsg.toString());
        }
    }

    /**
     * info数据输出
     *
     * @param message 输出时间描述
     */
    public void info(String message, Object... data) {
        // Called with no arguments, it behaves like info(message), and any "{}" in the text is
        // printed literally.
        if(data.length<1) {
            this.info(message);
        }else {
            // The message is split on the literal "{}". String.split drops trailing empty strings,
            // so "a={} b={}" gives two pieces, while "a={} b={} end" gives three.
            String[] splitStr = message.split("\\{\\}");
            // Only two shapes are accepted: as many pieces as arguments, when the message ends
            // with a placeholder, or one piece more. Any other count prints a stack trace and logs
            // nothing.
            if(splitStr.length != data.length && splitStr.length != data.length + 1) {
                new Exception("日志数据输出异常替换个数不一致,日志数据记录失败!").printStackTrace();
            }else {
                Date date = new Date();
                String time = TIME_SDF.get().format(date);
                StringBuffer outMsg = new StringBuffer(time + " == [" + this.className + "] [INFO] ==> : ");

                // Equal counts: each piece is followed by its argument, so "a={} b={}" with 1 and
                // 2 gives "a=1 b=2".
                if(splitStr.length == data.length) {
                    for (int i = 0; i <= splitStr.length-1; i++) {
                        outMsg.append(splitStr[i]+data[i]);
                    }
                }else {
                    // One piece more: arguments go between pieces and the last piece stands alone,
                    // so "x={} end" with 5 gives "x=5 end".
                    for (int i = 0; i <= splitStr.length-1; i++) {
                        outMsg.append(splitStr[i]);
                        if(i < splitStr.length-1) {
                            outMsg.append(data[i]);
                        }
                    }
                }
                // The file and output steps from here on match the plain info method.
                String file_suffix = DATE_SDF.get().format(date);
                String fileName = LOG_FILE_PATH + LOG_FILE_NAME + file_suffix + ".log";
                File file = SystemLogger.checkFile(fileName);
                if (file != null) {
                    System.out.println(outMsg.toString());
                    appendMethod(file, outMsg.toString());
                }
            }
        }
    }

    /**
     * debug数据输出
     *
     * @param message
     */
    public void debug(String message) {
        // Same steps as info(String), only labelled [DEBUG]; it is still printed to standard
        // output.
        Date date = new Date();
        String time = TIME_SDF.get().format(date);
        StringBuffer outMsg = new StringBuffer(time + " == [" + this.className + "] [DEBUG] ==> : " +message);
        String file_suffix = DATE_SDF.get().format(date);
        String fileName = LOG_FILE_PATH + LOG_FILE_NAME + file_suffix + ".log";
        File file = SystemLogger.checkFile(fileName);
        if (file != null) {
            System.out.println(outMsg.toString());
            appendMethod(file, outMsg.toString());
        }
    }

    /**
     * debug数据输出
     *
     * @param message
     */
    public void debug(String message, Object... data) {
        if(data.length<1) {
            this.debug(message);
        }else {
            // Placeholder handling here matches info(String, Object...), including the rule that
            // the piece count must equal the argument count or exceed it by one.
            String[] splitStr = message.split("\\{\\}");
            if(splitStr.length != data.length && splitStr.length != data.length + 1) {
                new Exception("日志数据输出异常替换个数不一致,日志数据记录失败!").printStackTrace();
            }else {
                Date date = new Date();
                String time = TIME_SDF.get().format(date);
                StringBuffer outMsg = new StringBuffer(time + " == [" + this.className + "] [DEBUG] ==> : ");

                if(splitStr.length == data.length) {
                    for (int i = 0; i <= splitStr.length-1; i++) {
                        outMsg.append(splitStr[i]+data[i]);
                    }
                }else {
                    for (int i = 0; i <= splitStr.length-1; i++) {
                        outMsg.append(splitStr[i]);
                        if(i < splitStr.length-1) {
                            outMsg.append(data[i]);
                        }
                    }
                }
                String file_suffix = DATE_SDF.get().format(date);
                String fileName = LOG_FILE_PATH + LOG_FILE_NAME + file_suffix + ".log";
                File file = SystemLogger.checkFile(fileName);
                // As with the other levels, a failed file creation suppresses the console line
                // too.
                if (file != null) {
                    System.out.println(outMsg.toString());
                    appendMethod(file, outMsg.toString());
                }
            }

        }
    }

    /**
     * error数据输出
     *
     * @param message
     */
    public void error(String message) {
        // Same steps as info(String), labelled [ERROR] and printed to standard error instead of
        // standard output.
        Date date = new Date();
        String time = TIME_SDF.get().format(date);
        StringBuffer outMsg = new StringBuffer(time + " == [" + this.className + "] [ERROR] ==> : " +message);
        String file_suffix = DATE_SDF.get().format(date);
        String fileName = LOG_FILE_PATH + LOG_FILE_NAME + file_suffix + ".log";
        File file = SystemLogger.checkFile(fileName);
        if (file != null) {
            System.err.println(outMsg.toString());
            appendMethod(file, outMsg.toString());
        }
    }

    /**
     * error数据输出
     *
     * @param message
     */
    public void error(String message, Object... data) {
        if(data.length<1) {
            this.error(message);
        }else {
            // Same placeholder splitting and count check as info(String, Object...); on a mismatch
            // nothing reaches standard error or the file.
            String[] splitStr = message.split("\\{\\}");
            if(splitStr.length != data.length && splitStr.length != data.length + 1) {
                new Exception("日志数据输出异常替换个数不一致,日志数据记录失败!").printStackTrace();
            }else {
                Date date = new Date();
                String time = TIME_SDF.get().format(date);
                StringBuffer outMsg = new StringBuffer(time + " == [" + this.className + "] [ERROR] ==> : ");

                if(splitStr.length == data.length) {
                    for (int i = 0; i <= splitStr.length-1; i++) {
                        outMsg.append(splitStr[i]+data[i]);
                    }
                }else {
                    for (int i = 0; i <= splitStr.length-1; i++) {
                        outMsg.append(splitStr[i]);
                        if(i < splitStr.length-1) {
                            outMsg.append(data[i]);
                        }
                    }
                }
                String file_suffix = DATE_SDF.get().format(date);
                String fileName = LOG_FILE_PATH + LOG_FILE_NAME + file_suffix + ".log";
                File file = SystemLogger.checkFile(fileName);
                if (file != null) {
                    System.err.println(outMsg.toString());
                    appendMethod(file, outMsg.toString());
                }
            }

        }
    }

    //warn-------------------------------------------------------------------------------

    /**
     * warn数据输出
     *
     * @param message
     */
    public void warn(String message) {
        // Same steps as info(String), labelled [WARN] and printed to standard error.
        Date date = new Date();
        String time = TIME_SDF.get().format(date);
        StringBuffer outMsg = new StringBuffer(time + " == [" + this.className + "] [WARN] ==> : " +message);
        String file_suffix = DATE_SDF.get().format(date);
        String fileName = LOG_FILE_PATH + LOG_FILE_NAME + file_suffix + ".log";
        File file = SystemLogger.checkFile(fileName);
        if (file != null) {
            System.err.println(outMsg.toString());
            appendMethod(file, outMsg.toString());
        }
    }

    /**
     * warn数据输出
     * @param message
     */
    public void warn(String message, Object... data) {
        if(data.length<1) {
            this.warn(message);
        }else {
            // Same placeholder rules as info(String, Object...); "{}" inside an argument's text is
            // not replaced, because only the message is split.
            String[] splitStr = message.split("\\{\\}");
            if(splitStr.length != data.length && splitStr.length != data.length + 1) {
                new Exception("日志数据输出异常替换个数不一致,日志数据记录失败!").printStackTrace();
            }else {
                Date date = new Date();
                String time = TIME_SDF.get().format(date);
                StringBuffer outMsg = new StringBuffer(time + " == [" + this.className + "] [WARN] ==> : ");

                if(splitStr.length == data.length) {
                    for (int i = 0; i <= splitStr.length-1; i++) {
                        outMsg.append(splitStr[i]+data[i]);
                    }
                }else {
                    for (int i = 0; i <= splitStr.length-1; i++) {
                        outMsg.append(splitStr[i]);
                        if(i < splitStr.length-1) {
                            outMsg.append(data[i]);
                        }
                    }
                }
                String file_suffix = DATE_SDF.get().format(date);
                String fileName = LOG_FILE_PATH + LOG_FILE_NAME + file_suffix + ".log";

                File file = SystemLogger.checkFile(fileName);
                if (file != null) {
                    System.err.println(outMsg.toString());
                    appendMethod(file, outMsg.toString());
                }
            }

        }
    }

    //fatal-------------------------------------------------------------------------------

    /**
     * fatal数据输出
     *
     * @param message
     */
    public void fatal(String message) {
        // Same steps as info(String), labelled [FATAL] and printed to standard error; nothing here
        // stops the program.
        Date date = new Date();
        String time = TIME_SDF.get().format(date);
        StringBuffer outMsg = new StringBuffer(time + " == [" + this.className + "] [FATAL] ==> : " +message);
        String file_suffix = DATE_SDF.get().format(date);
        String fileName = LOG_FILE_PATH + LOG_FILE_NAME + file_suffix + ".log";
        File file = SystemLogger.checkFile(fileName);
        if (file != null) {
            System.err.println(outMsg.toString());
            appendMethod(file, outMsg.toString());
        }
    }

    /**
     * fatal数据输出
     *
     * @param message
     */
    public void fatal(String message, Object... data) {
        if(data.length<1) {
            this.fatal(message);
        }else {
            // Same placeholder rules as info(String, Object...), then the shared file and standard
            // error output.
            String[] splitStr = message.split("\\{\\}");
            if(splitStr.length != data.length && splitStr.length != data.length + 1) {
                new Exception("日志数据输出异常替换个数不一致,日志数据记录失败!").printStackTrace();
            }else {
                Date date = new Date();
                String time = TIME_SDF.get().format(date);
                StringBuffer outMsg = new StringBuffer(time + " == [" + this.className + "] [FATAL] ==> : ");

                if(splitStr.length == data.length) {
                    for (int i = 0; i <= splitStr.length-1; i++) {
                        outMsg.append(splitStr[i]+data[i]);
                    }
                }else {
                    for (int i = 0; i <= splitStr.length-1; i++) {
                        outMsg.append(splitStr[i]);
                        if(i < splitStr.length-1) {
                            outMsg.append(data[i]);
                        }
                    }
                }
                String file_suffix = DATE_SDF.get().format(date);
                String fileName = LOG_FILE_PATH + LOG_FILE_NAME + file_suffix + ".log";
                File file = SystemLogger.checkFile(fileName);
                if (file != null) {
                    System.err.println(outMsg.toString());
                    appendMethod(file, outMsg.toString());
                }
            }

        }
    }

    /**
     * 校验文件是否存在，不存在则自动创建目录及文件
     *
     * @param fileName
     * @return
     */
    private static File checkFile(String fileName) {
        File file = new File(fileName);
        // 判断文件是否存在，不存在则自动创建
        if (file.exists() == false) {
            // The last separator splits the folder from the file name. LOG_FILE_PATH ends with a
            // separator, so one is always found.
            int position = fileName.lastIndexOf(File.separator);
            String folderName = fileName.substring(0, position);
            File folder = new File(folderName);
            // 同样判断目录是否存在
            if (folder.exists() == false) {
                // The result of mkdirs is not checked. If the folder still does not exist,
                // createNewFile throws IOException and the method returns null.
                folder.mkdirs();
            }
            try {
                // createNewFile returns false without throwing if another thread created the file
                // first, so the existing file is still returned and used.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        // The returned file may already hold lines from earlier calls on the same day; callers
        // only append to it.
        return file;
    }

    /**
     * 将内容追加到文件的末尾
     *
     * @param file
     * @param content
     */
    private static void appendMethod(File file, String content) {
        // 因为要在一个文件中不新建文件内容的情况下继续追加，使用了FileWriter(f, true)格式
        try (FileWriter writer = new FileWriter(file, true)) {
            // Each line ends with "\n" whatever the platform's line separator, and the writer is
            // closed by try-with-resources after every single line.
            writer.write(content + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
