/*
 * Keeps downloaded files in a "completed" disk cache and tracks running transfers in a concurrent
 * map keyed by URI. startDownload either reports an already cached file or posts zero progress and
 * starts FileDownloadService with the request. downloadFile then runs off the main thread: it
 * registers the entry, streams the HTTP body into a "progress" file (AES-decrypting it when the
 * request has a key), and renames the result into the completed cache. Each progress callback
 * updates the entry and posts an event, and cancel removes the entry so that the next callback
 * answers false to the copy. A second path hands work to the system DownloadManager, marking
 * encrypted downloads with the key in the file name so that decryptDownload can later write a
 * plain copy.
 */
package com.sellerio.lib.core;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.R;
import com.sellerio.lib.data.model.Progress;
import com.sellerio.lib.error.TransferInterruptedException;
import com.sellerio.lib.model.ContextDataRequest;
import com.sellerio.lib.model.ContextRequest;
import com.sellerio.lib.model.FlaggedRequest;
import com.sellerio.lib.model.ResolvedUriRequest;
import com.sellerio.lib.util.AesStreams;
import com.sellerio.lib.util.DiskCache;
import com.sellerio.lib.util.FileHelper;
import com.sellerio.lib.util.MainThread;
import com.sellerio.lib.util.MimeTypes;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.StreamUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

public class DownloadCache {
	/**
	 * Used only by getCachedUri to turn a finished file into a content URI.
	 */
	private final FileUriProvider uriProvider;
	/**
	 * Holds partial files; a file reaches completedCache only by rename after its whole body was
	 * written.
	 */
	private final DiskCache progressCache;
	private final DiskCache completedCache;
	private final Context context;
	/**
	 * A URI has an entry here only while downloadFile is working on it; the entry is both the
	 * "active" flag and the cancellation signal.
	 */
	private final ConcurrentHashMap<Uri, DownloadEntry> activeDownloads =
			new ConcurrentHashMap<>();

	public DownloadCache(Context context, FileUriProvider uriProvider,
						 DiskCache cache) {
		this.context = Preconditions.checkNotNull(context);
		this.uriProvider = Preconditions.checkNotNull(uriProvider);
		completedCache = cache.subDir("completed");
		progressCache = cache.subDir("progress");
	}

	////////////////////////////////////////////////////////////////////////////////

	public Progress getProgress(Uri uri) {
		// Null means no transfer is running, which isActive relies on.
		DownloadEntry entry = activeDownloads.get(uri);
		return entry != null ? entry.getProgress() : null;
	}

	public boolean isActive(Uri uri) {
		return getProgress(uri) != null;
	}

	/**
	 * Returns null while a transfer for the same URI runs, even if an earlier completed file
	 * exists, so a file is not handed out during a download.
	 */
	public File getCachedFile(Uri uri) {
		if (!isActive(uri)) {
			File file = completedCache.fileFor(uri);
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * The OrThrow variants turn a null result into whatever failure Preconditions.checkNotNull
	 * raises.
	 */
	public File getCachedFileOrThrow(Uri uri) {
		return Preconditions.checkNotNull(getCachedFile(uri));
	}

	public Uri getCachedUri(Uri uri) {
		File file = getCachedFile(uri);
		return file != null ? uriProvider.getUriForFile(file) : null;
	}

	public Uri getCachedUriOrThrow(Uri uri) {
		return Preconditions.checkNotNull(getCachedUri(uri));
	}

	////////////////////////////////////////////////////////////////////////////////

	public boolean cancel(Uri uri) {
		// Removing the entry is the whole cancellation: the next onProgress in fetchTo finds no
		// entry and returns false. The result is true only if a transfer was registered.
		DownloadEntry entry = activeDownloads.remove(uri);
		if (entry != null) {
			ContactTransferRequest request = entry.getRequest();
			MainThread.postEvent(new ContextRequest(request));
		}
		return entry != null;
	}

	/**
	 * Does not check for a running transfer; returns File.delete's result, so it is false when no
	 * file exists.
	 */
	public boolean deleteCachedFile(Uri uri) {
		return completedCache.fileFor(uri).delete();
	}

	public ContactTransferRequest createRequest(Uri uri) {
		return new ContactTransferRequest(uri);
	}

	/**
	 * Posts on the event bus from the calling thread. When the file is missing, it starts the
	 * service with the request as an Intent extra, so the request must be Parcelable or
	 * Serializable.
	 */
	void startDownload(ContactTransferRequest request) {
		Preconditions.checkNotNull(request);
		if (getCachedFile(request.getUri()) != null) {
			ResolvedUriRequest event = new ResolvedUriRequest(request);
			CoreManager.getInstance().getEventBus().post(event);
		} else {
			// May be null when the size is unknown; the Progress then has no total.
			Long size = request.getSize();
			Progress progress = new Progress(0L, size);
			ContextDataRequest event = new ContextDataRequest(request,
					progress);
			CoreManager.getInstance().getEventBus().post(event);
			final Intent serviceIntent = new Intent(context,
					FileDownloadService.class);
			serviceIntent.putExtra("request", request);
			context.startService(serviceIntent);
		}
	}

	/**
	 * Must not run on the main thread. The check-and-put is synchronized, so two concurrent calls
	 * for one URI run a single transfer and the second returns at once.
	 */
	void downloadFile(final ContactTransferRequest request) {
		MainThread.assertNotMainThread();

		Uri uri = request.getUri();
		synchronized (activeDownloads) {
			if (activeDownloads.containsKey(uri)) {
				return; /* download is already in progress */
			}

			Long size = request.getSize();
			Progress progress = new Progress(0L, size);
			DownloadEntry entry = new DownloadEntry(request, progress);
			activeDownloads.put(uri, entry);
			// The request's rows show the download from its start, before its first bytes come.
			MainThread.postEvent(new ContextDataRequest(request, progress));
		}

		try {
			File progressFile = progressCache.fileFor(uri);
			// A leftover partial file from an earlier run is removed first; if removal fails, the
			// generic catch below reports the error.
			if (progressFile.exists()) { /* delete obsolete progress file */
				if (!progressFile.delete()) {
					throw new Exception(
							"cannot delete obsolete progress file");
				}
			}

			fetchTo(progressFile, request);

			File cacheFile = completedCache.fileFor(uri);
			// The rename happens only after fetchTo returns, so the completed cache never holds a
			// partial body.
			if (!progressFile.renameTo(cacheFile)) {
				throw new Exception(
						"cannot rename progress file to cache file");
			}
			// The entry is removed before the event is posted, so handlers calling getCachedFile
			// already get the finished file instead of null.
			activeDownloads.remove(uri);
			final ResolvedUriRequest event = new ResolvedUriRequest(request);
			// The success message runs after the event is delivered, and only if the request's
			// flag is set and no handler marked the URI as resolved.
			MainThread.postEventThen(event, new Runnable() {
				@Override
				public void run() {
					if (request.getFlag() && !event.isUriResolved()) {
						CoreManager.getInstance().getChatNotifier().showStringResource(
								R.string.sf__file_download_success);
					}
				}
			});
		} catch (TransferInterruptedException ignored) {
		} catch (Exception e) {
			e.printStackTrace();
			FlaggedRequest event = new FlaggedRequest(request);
			// Waiting for delivery lets handlers set the flag before it is read; the error message
			// appears only when a handler flagged the request.
			MainThread.postEventAndWait(event);
			if (event.isFlagged()) {
				CoreManager.getInstance().getChatNotifier().showStringResource(
						R.string.sf__file_download_error);
			}
		} finally {
			// Runs on every exit path, so a failed or cancelled transfer never stays active.
			activeDownloads.remove(uri);
		}
	}

	/**
	 * Performs a blocking OkHttp call on the current thread. A non-success status closes the body
	 * and throws an IOException with the code, before any file is opened.
	 */
	private void fetchTo(final File destination,
						 final ContactTransferRequest transfer)
			throws IOException, GeneralSecurityException {
		final Uri uri = transfer.getUri();
		String rawUrl = uri.toString();
		Request request = new Request.Builder().url(rawUrl).build();
		OkHttpClient httpClient = CoreManager.getInstance().getHttpClient();
		final Response response = httpClient.newCall(request).execute();
		if (!response.isSuccessful()) {
			response.body().close();
			throw new IOException("unexpected response code " + response.code());
		}
		writeStream(response.body().byteStream(), destination,
				transfer.getKey(), new ProgressListener2() {
					@Override
					public boolean onProgress(long current) {
						// The map is read again on every callback, so a cancel takes effect at the
						// next progress step.
						DownloadEntry entry = activeDownloads.get(uri);
						if (entry != null) {
							// The total is the request's size when known, otherwise the response's
							// content length; if reading that length throws, the total stays null.
							Long total = transfer.getSize();
							if (total == null) {
								ResponseBody body = response.body();
								try {
									total = body.contentLength();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							Progress progress =
									new Progress(current, total);
							entry.setProgress(progress);
							// Blocks the download thread until the progress event has been
							// delivered on the main thread.
							MainThread.postEventAndWait(new ContextDataRequest(transfer,
									progress));
							return true;
						} else {
							return false; /* transfer has been canceled */
						}
					}
				});
	}

	/**
	 * On an IOException or GeneralSecurityException, the partly written output file is deleted and
	 * the exception rethrown. The input stream is always closed, and the output stream is closed
	 * if it was opened.
	 */
	private void writeStream(InputStream inputStream, File outputFile,
							 SecretKey decryptionKey,
							 ProgressListener2 progressListener)
			throws IOException, GeneralSecurityException {
		FileOutputStream outputStream = null;
		try {
			try {
				outputStream = new FileOutputStream(outputFile);
				copyStream(inputStream, outputStream, decryptionKey,
						progressListener);
			} catch (IOException e) {
				outputFile.delete();
				throw e;
			} catch (GeneralSecurityException e) {
				outputFile.delete();
				throw e;
			} finally {
				inputStream.close();
			}
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	/**
	 * A non-null key selects AES decryption, otherwise a plain copy; both route the listener's
	 * answer into shouldContinue, so false stops either one.
	 */
	private void copyStream(InputStream inputStream,
							final OutputStream outputStream,
							SecretKey decryptionKey,
							final ProgressListener2 progressListener)
			throws IOException, GeneralSecurityException {
		if (decryptionKey != null) {
			AesStreams.decryptTo(inputStream, outputStream, decryptionKey,
					new StreamUtils.CopyProgressCallback() {
						@Override
						public boolean shouldContinue(long current) {
							return progressListener.onProgress(current);
						}
					});
		} else {
			StreamUtils.copyWithCallback(inputStream, outputStream,
					new StreamUtils.CopyProgressCallback() {
						@Override
						public boolean shouldContinue(long current) {
							return progressListener.onProgress(current);
						}
					});
		}
	}

	/**
	 * Defaults: the file name comes from the URI's last path segment, and the MIME type comes from
	 * MimeTypes or falls back to application/octet-stream. The request's title is the file name,
	 * which decryptDownload later reuses as the plain file's name.
	 */
	public void enqueueDownload(Uri uri, String fileName, String mimeType,
								String encryptionKey)
			throws IOException, GeneralSecurityException {
		Preconditions.checkNotNull(uri);

		if (fileName == null) {
			fileName = uri.getLastPathSegment();
		}

		if (mimeType == null) {
			mimeType = MimeTypes.getMimeType(uri);
			if (mimeType == null) {
				mimeType = "application/octet-stream";
			}
		}

		String title = context.getString(R.string.sf__app_name);
		DownloadManager.Request request = new DownloadManager.Request(uri)
				.setTitle(fileName).setDescription(title)
				.setMimeType(mimeType);
		request.allowScanningByMediaScanner();

		Uri destination;
		// An encrypted download is saved under the wrapped name, hidden from the Downloads UI,
		// with a notification only while it runs. A plain one stays visible and keeps its
		// notification after completion.
		if (encryptionKey != null) {
			String name = wrapEncrypted(encryptionKey,
					FileHelper.getExtension(fileName, true));
			// Throws before anything is enqueued when no download directory is available.
			destination = getDestinationUri(name);
			request.setDestinationUri(destination)
					.setVisibleInDownloadsUi(false)
					.setNotificationVisibility(
							DownloadManager.Request.VISIBILITY_VISIBLE);
		} else {
			destination = getDestinationUri(fileName);
			request.setDestinationUri(destination)
					.setVisibleInDownloadsUi(true)
					.setNotificationVisibility(
							DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		CoreManager.getInstance().getDownloadManager().enqueue(request);
	}

	/**
	 * Finishes an encrypted enqueueDownload once the DownloadManager reports it: the file is
	 * decrypted with the key in its name into a file named as the download's title, and the
	 * encrypted file is deleted. Other downloads are left as they are.
	 */
	void decryptDownload(long id) throws Exception {
		MainThread.assertNotMainThread();
		DownloadManager downloadManager = CoreManager.getInstance().getDownloadManager();
		Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
		try {
			// Returns silently when the id has no row or the download did not succeed.
			if (!cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndexOrThrow(
					DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
				return;
			}
			File encrypted = FileHelper.toFile(Uri.parse(cursor.getString(
					cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))));
			// Null for names without the marker, so plain downloads are left untouched.
			String key = unwrapEncrypted(encrypted.getName());
			if (key != null) {
				String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
				File plain = new File(encrypted.getParentFile(), title);
				// The key taken from the name is read as hex text.
				writeStream(new FileInputStream(encrypted), plain, AesStreams.keyFromHex(key),
						new ProgressListener2() {
							@Override
							public boolean onProgress(long current) {
								return true;
							}
						});
				// Runs only after writeStream returns normally; on failure, writeStream deletes
				// the partial plain file and the encrypted file stays.
				encrypted.delete();
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * For example, wrapEncrypted("K", ".pdf") returns "{encrypted{K}}.pdf".
	 */
	private static String wrapEncrypted(String name, String extension) {
		return "{encrypted{" + name + "}}" + extension;
	}

	public static String unwrapEncrypted(String encryptedName) {
		// The non-greedy group stops at the first "}}", and find searches anywhere in the name, so
		// "{encrypted{K}}.pdf" gives "K".
		Pattern pattern = Pattern.compile("\\{encrypted\\{(.*?)\\}\\}");
		Matcher matcher = pattern.matcher(encryptedName);
		return matcher.find() ? matcher.group(1) : null;
	}

	private Uri getDestinationUri(String name) throws IOException {
		CoreManager manager = CoreManager.getInstance();
		File directory = manager.getDownloadDirectory();
		// Without a download directory, the user is sent on through ActivityNavigator and the
		// caller gets an IOException.
		if (directory == null) {
			ActivityNavigator.navigateTo(manager.getContext());
			throw new IOException("downloads directory is not available");
		} else {
			return Uri.fromFile(new File(directory, name));
		}
	}

	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Used to notify download progress to a {@link DownloadCache} client.
	 */
	public interface ProgressListener2 {
		/**
		 * Called as the download advances.
		 * @param current Current transfer progress.
		 * @return {@code true} if processing can continue, {@code false}
		 * to stop the download immediately.
		 */
		boolean onProgress(long current);
	}

	/**
	 * Pairs a request with its latest Progress; neither may be null.
	 */
	private static class DownloadEntry {
		private final ContactTransferRequest request;
		private Progress progress;

		public DownloadEntry(ContactTransferRequest request,
							 Progress progress) {
			this.request = Preconditions.checkNotNull(request);
			this.progress = Preconditions.checkNotNull(progress);
		}

		public ContactTransferRequest getRequest() {
			return request;
		}

		public Progress getProgress() {
			return progress;
		}

		public void setProgress(Progress progress) {
			this.progress = Preconditions.checkNotNull(progress);
		}
	}
}
