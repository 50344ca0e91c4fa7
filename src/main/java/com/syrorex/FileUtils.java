package com.syrorex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Appending the separator stops a sibling such as "/tmp/out2" from matching "/tmp/out".
	 * Canonical paths resolve ".." and symlinks before the prefix test. The directory itself never
	 * matches, because its canonical path has no trailing separator.
	 */
	private static boolean isInsideDirectory(File dir, File target) throws IOException {
		String dirPath = dir.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Delete the file object associated with the path.
	 *
	 */
	public static boolean deleteFile(String filePath) {
		// Any exception is reported as false rather than thrown, including the
		// NullPointerException from a null path.
		try {
			File file = new File(filePath);
			return file.delete();
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Read a file, return string.
	 */
	public static String readFileAsString(String filePath) {
		return readFileAsString(new File(filePath));
	}

	/**
	 * Returns null when the file is missing. The buffer is sized from the length at open time, and
	 * the bytes are decoded with the platform default charset.
	 */
	public static String readFileAsString(File file) {
		if (!file.exists()) {
			return null;
		}
		byte[] buffer = new byte[(int)file.length()];
		BufferedInputStream f = null;
		try {
			f = new BufferedInputStream(new FileInputStream(file));
			f.read(buffer);
		} catch (Exception e) {
			// Return whatever has been read so far.
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (IOException ignored) {
					 // ignored
				}
			}
		}
		return new String(buffer);
	}

	/**
	 * Unzip a path of a zip file, return a directory.
	 */
	public static File unzipFile(String filePath, String dest) {
		return unzipFile(new File(filePath), dest);
	}

	/**
	 * Unzip a file of a zip file, return a directory.
	 */
	public static File unzipFile(File file, String dest) {
		if (!file.exists()) {
			return null;
		}
		UUID uuid = UUID.randomUUID();
		// Create the destination path with a randomized directory.
		File destDir = new File(dest, uuid.toString());
		// Unable to create destination path.
		if (!destDir.mkdirs()) {
			return null;
		}
		ZipFile zip;
		// Extract Zip
		try {
			zip = new ZipFile(file);
			Enumeration<?> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				File destinationFilePath = new File(destDir, entry.getName());
				// Names such as "../x" resolve outside destDir. Throwing here sends control to the
				// catch below, which removes the whole partial extraction.
				if (!isInsideDirectory(destDir, destinationFilePath)) {
					throw new IOException("Zip entry outside of destination: " + entry.getName());
				}
				if (entry.isDirectory()) {
					destinationFilePath.mkdirs();
				} else {
					// Parent directories are created on demand, because a file entry may come
					// before its directory entry or have none.
					if (!destinationFilePath.getParentFile().exists()) {
						destinationFilePath.getParentFile().mkdirs();
					}
					try {
						int b;
						int size = 4096;
						byte[] buffer = new byte[size];
						BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry));
						FileOutputStream fos = new FileOutputStream(destinationFilePath);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						while (-1 != (b = bis.read(buffer, 0, size))) {
							bos.write(buffer, 0, b);
						}
						bos.flush();
						bos.close();
						bis.close();
					} catch (IOException e) {
						throw e;
					}
				}
			}
			zip.close();
		} catch (Exception exception) {
			// On any failure, everything extracted so far is deleted, so callers see either a
			// complete tree or null.
			deleteDirectory(destDir);
			return null;
		}
		return destDir;
	}

	/**
	 * Delete a directory and all of its sub-directories.
	 *
	 */
	public static boolean deleteDirectory(File path) {
		// Deletes recursively. Returns true only if every child and the path itself were removed.
		// After one subdirectory fails, later subdirectories are skipped, but plain files are
		// still attempted.
		boolean result = true;

		if (path.exists()) {
			File[] files = path.listFiles();
			result = true;
			for (File file : files) {
				if (file.isDirectory()) {
					if (result) {
						result = deleteDirectory(file);
					}
				} else {
					if (!file.delete()) {
						result = false;
					}
				}
			}
		}
		// The path itself is deleted only when all children went, since a non-empty directory
		// cannot be removed. A missing path yields false.
		result = result && path.delete();
		return result;
	}

	/**
	 * Copy the contents of one directory into another, without modifying the source
	 * directory, and ignoring hidden files.
	 *
	 */
	public static void copyContentsOfDirectory(File srcDir, File dstDir) {
		// Check if the source is a directory.
		// Exit immediately if not.
		if (!srcDir.isDirectory()) {
			return;
		}
		// Check validity of destination directory. Create if nonexistent.
		if (!dstDir.exists() || !dstDir.isDirectory()) {
			dstDir.mkdirs();
		}
		// Copy contents of source dir to destination dir.
		for (File fileItem : srcDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return !pathname.getName().startsWith(".");
			}
		})) {
			if (fileItem.isDirectory()) {
				File dstSubDir = new File(dstDir, fileItem.getName());
				if (dstSubDir.exists() || dstSubDir.mkdirs()) {
					copyContentsOfDirectory(fileItem, dstSubDir);
				}
			} else {
				try {
					org.apache.commons.io.FileUtils.copyFileToDirectory(fileItem, dstDir);
				} catch (IOException ignored) {
					// Do nothing.
				}
			}
		}
	}

	/**
	 * Entry names are the paths exactly as given, so their prefixes end up inside the archive.
	 * Errors are swallowed, leaving the caller no sign of a partial archive.
	 */
	public static void createZip(String zipName, List<String> files) {
		byte[] buffer = new byte[4096];
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipName));
			int len;
			for (String file : files) {
				FileInputStream in = new FileInputStream(file);
				zos.putNextEntry(new ZipEntry(file));
				while ((len = in.read(buffer)) != -1) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
				in.close();
			}
			zos.close();
		} catch (Exception ex) {
			//FIXME: Handle exception
		}
	}

	/**
	 * Returns the archive bytes, or null on any failure. Entry names are the given paths.
	 */
	public static byte[] createZipInMemory(List<String> files) {
		byte[] buffer = new byte[4096];
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(baos);
			int len;
			for (String file : files) {
				FileInputStream in = new FileInputStream(file);
				zos.putNextEntry(new ZipEntry(file));
				while ((len = in.read(buffer)) != -1) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
				in.close();
			}
			zos.flush();
			zos.close();
			baos.close();
			// The bytes are taken after zos.close(), because closing writes the zip central
			// directory, without which the archive is incomplete.
			return baos.toByteArray();
		} catch (Exception ex) {
			//FIXME: Handle exception
		}
		return null;
	}

	public static byte[] createZipInMemory(String file) {
		byte[] buffer = new byte[4096];
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(baos);
			int len;
			FileInputStream in = new FileInputStream(file);
			zos.putNextEntry(new ZipEntry(file));
			while ((len = in.read(buffer)) != -1) {
				zos.write(buffer, 0, len);
			}
			zos.closeEntry();
			in.close();
			zos.flush();
			zos.close();
			baos.close();
			return baos.toByteArray();
		} catch (Exception ex) {
			//FIXME: Handle exception
		}
		return null;
	}

	/**
	 * Return contents of an inputstream as a string. This function takes
	 * responsibility for closing the inputstream.
	 *
	 */
	public static String readStreamAsString(InputStream in) throws IOException {
		// A null stream yields "". Bytes are decoded as UTF-8, and the stream is closed even when
		// reading fails.
		if (in != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Write data to file object.
	 *
	 */
	public static void writeBytesToFile(byte[] content, String pathname) {
		// Replaces any existing file. Errors are swallowed, so a failed write is silent.
		FileOutputStream fop = null;
		try {
			fop = new FileOutputStream(pathname);
			// if file doesn't exist, then create it
			fop.write(content);
			fop.flush();
		} catch (Exception ex) {
			//FIXME: Handle Exception
		} finally {
			try {
				if (fop != null) {
					fop.close();
				}
			} catch (IOException ex) {
				//FIXME: Handle Exception
			}
		}
	}

	/**
	 * Write data to file object.
	 *
	 */
	public static void writeStringToFile(String content, String pathname) {
		BufferedWriter writer = null;
		try {
			// FileWriter encodes with the platform default charset, not UTF-8.
			writer = new BufferedWriter(new FileWriter(pathname));
			writer.write(content);
			writer.flush();
		} catch (Exception ex) {
			//FIXME: Handle Exception
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ex) {
				//FIXME: Handle Exception
			}
		}
	}

	/**
	 * Read the data of a file object, return byte array.
	 */
	public static byte[] readBytesFromFile(String pathname) {
		// Returns null when the file cannot be opened or read.
		InputStream in = null;
		try {
			in = new FileInputStream(pathname);
			return IOUtils.toByteArray(in);
		} catch (Exception ex) {
			//FIXME: Handle Exception
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					//FIXME: Handle Exception
				}
			}
		}
		return null;
	}

	/**
	 * Unzip the zip file from memory to dest in the form of a File.
	 *
	 */
	public static void unzipFileInMemory(byte[] fileByteArray, String dest) {
		// Unlike unzipFile, this extracts directly into dest with no random subdirectory. On an
		// error it stops and keeps what was already written.
		File destDir = new File(dest);

		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(fileByteArray));
		ZipEntry entry;

		try {
			while (true) {
				entry = zipIn.getNextEntry();
				if (entry == null) {
					break;
				}
				try {
					File filePath = new File(dest, entry.getName());
					if (!isInsideDirectory(destDir, filePath)) {
						throw new IOException("Zip entry outside of destination: " + entry.getName());
					}

					if (!entry.isDirectory()) {
						filePath.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(filePath);
						int len;
						byte[] buffer = new byte[4096];
						// zipIn.read returns -1 at the end of the current entry, not of the
						// archive, so this loop copies exactly one entry.
						while ((len = zipIn.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
						fos.close();
					} else {
						filePath.mkdirs();
					}
				} finally {
					zipIn.closeEntry();
				}
			}
		} catch (IOException e) {
			// Stop extracting on the first read or write error.
		}
	}

	/**
	 * Always writes the same fixed name under destDir, replacing any earlier file of that name.
	 * Returns only the bare name, not the full path.
	 */
	public static String writeZipFileContent(byte[] zipFileContent, String destDir) {
		File d = new File(destDir);
		if (!(d.exists())) {
			d.mkdirs();
		}
		String zipFileName = "opconnect.zip";
		writeBytesToFile(zipFileContent, destDir + "/" + zipFileName);
		return zipFileName;
	}

	/* Extract a zip file into the directory that contains it, then delete the zip file.
	 *
	 * Note the input is a string which can be relative or absolute. */
	public static void extractHere(String zipFileName) {
		String s;
		java.io.File file = new java.io.File(zipFileName);
		if (file.isFile() && file.getName().endsWith("zip")) {
			String zipFileDir = file.getParent();
			ZipFile zip;
			Enumeration<?> entries;

			try {
				zip = new ZipFile(zipFileName);
				entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					// Only the first backslash is replaced, matching the single-level split done
					// below.
					if (!isInsideDirectory(file.getAbsoluteFile().getParentFile(), new File(zipFileDir, entry.getName().replaceFirst("\\\\", "/")))) {
						throw new IOException("Zip entry outside of destination: " + entry.getName());
					}
					// take care of directories in zip if the exist.
					if (entry.isDirectory()) {
						File fb = new java.io.File(zipFileDir, entry.getName());
						fb.mkdirs();
					} else {
						// will go under this path if the entry name is like "src\name", which will generate separate folders in filesystem
						if (entry.getName().contains("\\")) {
							s = entry.getName();
							int backslashIndex = s.indexOf('\\');
							if (backslashIndex != -1) {
								String folder = s.substring(0, backslashIndex);
								String writefileDir = zipFileDir + "/" + folder;
								String fileName = s.substring(backslashIndex + 1);
								// Create the folder first
								File fc = new java.io.File(zipFileDir, folder);
								// if do not have folder, create
								if (!fc.exists()) {
									fc.mkdirs();
								}
								writeFilefromInputStream(zip.getInputStream(entry), writefileDir, fileName);
							}
						} else { // entries does not contain "\"
							// No parent directory is created here, so entries with "/" in their
							// names rely on their directory entry having come earlier.
							writeFilefromInputStream(zip.getInputStream(entry), zipFileDir, entry.getName());
						}
					}
				}
				zip.close();
			} catch (Exception ex) {
				return;
			}
			// delete the zip file
			deleteFile(zipFileName);
		}
	}

	/* It is a private helper function used by extractHere.
	* Used to read the entry and write to file.
	*  It will use inputstream to transfer data from entry to file. */
	private static void writeFilefromInputStream(InputStream inputstream, String zipFileDir, String fName) throws IOException {

		File fb = new java.io.File(zipFileDir, fName);
		int b;
		int size = 4096;
		byte[] buffer = new byte[4096];
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fb);
			while ((b = inputstream.read(buffer, 0, size)) >= 0) {
				fos.write(buffer, 0, b);
			}
			fos.flush();
			fos.close();
		} catch (IOException e) {
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Zip a single file of a directory in memory, using the bare file name
	 * as the entry name.
	 *
	 */
	public static byte[] createZipInMemory(String dir, String filename) {
		byte[] buffer = new byte[4096];
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(baos);
			int len;
			String file = dir + "/" + filename;
			FileInputStream in = new FileInputStream(file);
			/* Use the base file as zip base name */
			zos.putNextEntry(new ZipEntry(filename));
			while ((len = in.read(buffer)) != -1) {
				zos.write(buffer, 0, len);
			}
			zos.closeEntry();
			in.close();
			zos.flush();
			zos.close();
			baos.close();
			return baos.toByteArray();
		} catch (Exception ex) {
			//FIXME: Handle exception
		}
		return null;
	}

	/**
	 * Compares the CRC32 of the whole array with value. getValue() lies in 0..2^32-1, so value
	 * must be the unsigned checksum. An empty array has checksum 0.
	 */
	public static boolean matchCrc32Checksum(byte[] bytes, long value) {
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
		CheckedInputStream checkedInputStream = new CheckedInputStream(byteInputStream, new CRC32());
		try {
			while (checkedInputStream.read() != -1) {
				continue;
			}
			return checkedInputStream.getChecksum().getValue() == value;
		} catch (IOException ignored) {
			// Do nothing.
		}
		return false;
	}

	/**
	 * Compare the content of two files.
	 * Returns true if not identical.
	 *
	 */
	public static boolean filesAreDifferent(String filename, String dir1, String dir2) {
		// Returns false when both files are missing. A file paired with a directory counts as
		// different. Two directories are compared by length only. Sizes are checked first so
		// unequal files are never read.
		final File fileObj1 = new File(dir1, filename);
		final File fileObj2 = new File(dir2, filename);

		final boolean firstFileDNE  =   !fileObj1.exists();
		final boolean secondFileDNE =   !fileObj2.exists();
		final boolean oneFileIsFile = fileObj1.isFile() ^ fileObj2.isFile();
		// Check if same size. Fastest check.
		boolean different = (firstFileDNE != secondFileDNE) || oneFileIsFile || (fileObj1.length() != fileObj2.length());
		// Get checksums and compare if above checks pass.
		// Need to use CRC32.
		if (!different && fileObj1.isFile()) {
			final CRC32 fObj1Checksum = new CRC32();
			fObj1Checksum.update(readBytesFromFile((dir1) + "/" + (filename)));
			final CRC32 fObj2Checksum = new CRC32();
			fObj2Checksum.update(readBytesFromFile((dir2) + "/" + (filename)));
			different = (fObj1Checksum.getValue() != fObj2Checksum.getValue());
		}
		return different;
	}

	/**
	 * Appends "/tomcatN" for the highest positive numeric N among non-hidden subdirectories named
	 * "tomcat<N>". For example, tomcat7 and tomcat9 give base + "/tomcat9". The base is returned
	 * unchanged if it is not a directory or no such subdirectory exists.
	 */
	public static String getTomcatVersion(String catalinaBase) {
		// Remove ending slash if it exists.
		if (catalinaBase != null && catalinaBase.length() > 1 && catalinaBase.endsWith("/")) {
			catalinaBase = catalinaBase.substring(0, catalinaBase.length() - 1);
		}
		File dir = new File(catalinaBase);
		if (!dir.isDirectory()) {
			return catalinaBase;
		}
		File[] listOfDir = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return !pathname.getName().startsWith(".");
			}
		});
		int maxVersion = 0;
		for (File fileItem : listOfDir) {
			if (fileItem.isDirectory() && fileItem.getName().startsWith("tomcat")) {
				String version = fileItem.getName().substring("tomcat".length());
				try {
					int currentVersion = Integer.parseInt(version);
					if (currentVersion > maxVersion) {
						maxVersion = currentVersion;
					}
				} catch (Throwable ex) {
					// Invalid version label
				}
			}
		}
		if (maxVersion > 0) {
			catalinaBase = catalinaBase + "/tomcat" + maxVersion; //adding the version to the base path
		}
		return catalinaBase;
	}

}
