/*
 * Appends text to a per-day log file under external storage and reads back the lines around a
 * search string. The constructor sets the static file path that every instance shares, so it must
 * run before input2File or getFileContent. input2File writes on a shared pool but waits for the
 * result. getFileContent loads every line and passes them to deCodeParmas, which cuts out the
 * window.
 */
package com.mitenia.usb;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PrintToFileUtil {

	/** 文件名 */
	private static String m_filename = "";
	String SDPATH;
	/**
	 * 将本地文件赋值到 m_filename 中，保存至SDCard中
	 */
	public PrintToFileUtil() {
		// The pattern ends with a space, so the file name has a space before its .txt extension.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd ");// 设置日期格式
		m_filename = df.format(new Date());
		SDPATH = Environment.getExternalStorageDirectory().getPath();

		File navifolder = new File(Environment.getExternalStorageDirectory().getPath()+ "/Mitenia");

		if (!navifolder.exists()) {
			if (!navifolder.isDirectory()) {
				navifolder.mkdir();
			}
		}

		// Builds root/Mitenia/<date> .txt in the static field, so a newer instance repoints all
		// earlier ones at its own day's file.
		m_filename =  navifolder+ "/" +m_filename  + ".txt";
		File file = new File(m_filename);

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared by all instances and created on the first write, with five core threads.
	 */
	private static ExecutorService sExecutor;

	/**
	 * Writes input verbatim with no line separator, so callers add the line breaks that
	 * getFileContent splits on. Returns false if opening or writing throws, or if the wait is
	 * interrupted or the task fails.
	 */
	public boolean input2File(String input) {
		if(sExecutor == null)
			sExecutor = Executors.newScheduledThreadPool(5);
		Future<Boolean> submit = sExecutor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				BufferedWriter bw = null;
				try {
					// Append mode keeps the day's earlier entries.
					FileWriter fileWriter = new FileWriter(m_filename, true);
					bw = new BufferedWriter(fileWriter);
					bw.write(input);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} finally {
					if (bw != null) {
						try {
							bw.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return true;
			}
		});
		try {
			// Blocks until the pool thread finishes, so the write is done when this returns.
			return submit.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns an empty string when the path is a directory, does not end in txt, cannot be opened,
	 * or has no line containing msg. Before any constructor runs the path is empty, the name check
	 * fails and the result is empty.
	 */
	public String getFileContent(String msg) {
		File file;
		String content = "";
		ArrayList<String> lines = new ArrayList<String>();
		file = new File(m_filename);
		if (!file.isDirectory()) {
			if (file.getName().endsWith("txt")) {
				InputStream instream = null; // 创建一个输入流对象
				try {
					instream = new FileInputStream(file);
					InputStreamReader inputreader = new InputStreamReader(
							instream,"utf-8");
					BufferedReader buffreader = new BufferedReader(inputreader);
					String strLine;
					// 分行读取txt的每行
					while ((strLine = buffreader.readLine()) != null) {
						lines.add(strLine);
					}
					inputreader.close();
					// 关闭输入流
					instream.close();
					content = deCodeParmas(lines, msg);
				} catch (FileNotFoundException e) {
					Log.d("TestFile", "The File doesn't not exist.");
				} catch (IOException e) {
					Log.d("TestFile", e.getMessage());
				}
			}
		}
		return content;

	}

	public String deCodeParmas(ArrayList<String> lines, String msg) {
		int index_read = 0;
		String content = "";
		boolean read_result = true;
		while (read_result && index_read < lines.size()) {
			int i = lines.get(index_read).indexOf(msg);
			if (i != -1) {

				// Each guard skips offsets that would fall before index 0.
				if (index_read >= 10) {
					content += lines.get(index_read - 10) + "\n";
				}
				if (index_read >= 9) {
					content += lines.get(index_read - 9) + "\n";
				}
				if (index_read >= 8) {
					content += lines.get(index_read - 8) + "\n";
				}
				if (index_read >= 7) {
					content += lines.get(index_read - 7) + "\n";
				}
				if (index_read >= 6) {
					content += lines.get(index_read - 6) + "\n";
				}
				if (index_read >= 5) {
					content += lines.get(index_read - 5) + "\n";
				}
				if (index_read >= 4) {
					content += lines.get(index_read - 4) + "\n";
				}
				if (index_read >= 3) {
					content += lines.get(index_read - 3) + "\n";
				}
				if (index_read >= 2) {
					content += lines.get(index_read - 2) + "\n";
				}
				if (index_read >= 1) {
					content += lines.get(index_read - 1) + "\n";
				}
				content += lines.get(index_read) + "\n";

				// These guards stop at the last line.
				if (lines.size() > index_read + 1) {
					content += lines.get(index_read + 1) + "\n";
				}
				if (lines.size() > index_read + 2) {
					content += lines.get(index_read + 2) + "\n";
				}
				if (lines.size() > index_read + 3) {
					content += lines.get(index_read + 3) + "\n";
				}
				if (lines.size() > index_read + 4) {
					content += lines.get(index_read + 4) + "\n";
				}
				if (lines.size() > index_read + 5) {
					content += lines.get(index_read + 5) + "\n";
				}
				if (lines.size() > index_read + 6) {
					content += lines.get(index_read + 6) + "\n";
				}
				if (lines.size() > index_read + 7) {
					content += lines.get(index_read + 7) + "\n";
				}
				if (lines.size() > index_read + 8) {
					content += lines.get(index_read + 8) + "\n";
				}
				if (lines.size() > index_read + 9) {
					content += lines.get(index_read + 9) + "\n";
				}
				if (lines.size() > index_read + 10) {
					content += lines.get(index_read + 10) + "\n";
				}
				read_result = false;
			}
			index_read++;
		}
		Log.i("Test", content);
		return content;
	}
}
