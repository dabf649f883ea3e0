/*
 * Uploads a stream to S3 through a presigned PUT URL sent with the core OkHttp client.
 * UploadBuilder collects the source, names, MIME type and optional AES key. Its execute method
 * fills in defaults and calls uploadFile. With a key, uploadFile encrypts into a temporary cache
 * file and uploads that file. Without a key, it uploads the source stream directly. uploadStream
 * builds the object path from the Cognito identity id and returns the bucket URI of the stored
 * object.
 */
package com.sellerio.lib.aws;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.sellerio.lib.core.AppConstants;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.util.AesStreams;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ProgressRequestBody;
import com.sellerio.lib.util.StreamUtils;
import com.sellerio.lib.util.content.UnsupportedSchemeException;
import com.sellerio.lib.util.content.UriSource;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.SecretKey;

public class Uploader {

	public UploadBuilder newBuilder() {
		return new UploadBuilder();
	}

	/**
	 * The encrypted branch reports onStart, then onChunk during encryption, then checkCancelled,
	 * then onProgress during the PUT. The plain branch reports onProgress only and returns a size
	 * of 0.
	 */
	private UploadResult uploadFile(UploadBuilder builder, final ProgressListener2 listener)
			throws IOException, GeneralSecurityException, InterruptedException {
		// Encrypted uploads are staged in a temporary file first.
		if (builder.key != null) {
			File tmpFile = null;
			try {
				CoreManager coreManager = CoreManager.getInstance();
				tmpFile = coreManager.getCache().createTempFile("to_upload", ".tmp");
				if (tmpFile == null) {
					throw new IOException("cannot create temp file");
				}

				long length;
				// The plain size comes from available(), and onStart also gets the padded AES
				// length computed from it.
				final int size = builder.stream.available();
				StreamUtils.CopyProgressCallback callback = null;
				if (listener != null) {
					length = AesStreams.paddedLength(size);
					listener.onStart(size, length);
					callback = new StreamUtils.CopyProgressCallback() {
						@Override
						public boolean shouldContinue(long bytesCopied) {
							// Progress during encryption is measured against the plain size, and
							// returning true never stops the copy.
							listener.onChunk(bytesCopied, size);
							return true;
						}
					};
				}
				FileOutputStream encryptedStream = new FileOutputStream(tmpFile);
				// The length is replaced by the byte count the encryption actually wrote, and that
				// count becomes the upload result's size.
				length = AesStreams.encryptStreamAndClose(builder.stream, encryptedStream, builder.key, callback);
				if (listener != null) {
					// Cancellation is checked after encrypting but before any network call. An
					// InterruptedException skips the upload, and the finally block still deletes
					// the temp file.
					listener.checkCancelled();
				}
				return uploadStream(builder, new FileInputStream(tmpFile), length, listener);
			} finally {
				if (tmpFile != null) {
					// The temp file is removed whether the upload succeeds or throws.
					tmpFile.delete();
				}
			}
		} else {
			return uploadStream(builder, builder.stream, 0, listener);
		}
	}

	private UploadResult uploadStream(final UploadBuilder builder, InputStream stream, long size,
			final ProgressListener2 listener) throws IOException, GeneralSecurityException {
		final CoreManager coreManager = CoreManager.getInstance();
		AmazonS3 s3 = coreManager.getS3Client();

		String objectName = builder.objectName;
		// The fileName is appended after a dot, so it works as an extension; for example, object
		// name abc and fileName jpg give abc.jpg.
		if (!TextUtils.isEmpty(builder.fileName)) {
			objectName += '.';
			objectName += builder.fileName;
		}
		CognitoCredentialsProvider provider = coreManager.getCognitoProvider();
		// Credentials are fetched before the identity id is read, because that id fills the
		// {identity_id} slot of the path.
		provider.getCredentials();
		String identityId = provider.getIdentityId();
		// With the default template, an identity id of id1 and an object name of abc.jpg give
		// cognito/demoapp/id1/abc.jpg.
		String filePath = builder.pathTemplate.replace("{identity_id}", identityId)
				.replace("{file_name}", objectName);

		GeneratePresignedUrlRequest presignedUrlRequest = new GeneratePresignedUrlRequest("ioscognitodemo", filePath,
				HttpMethod.PUT);

		// The content type is part of the signed request, and the PUT below sends the same value
		// as its header.
		presignedUrlRequest.setContentType(builder.mimeType);

		ProgressRequestBody body = ProgressRequestBody.createFromStream(stream, MediaType.parse(builder.mimeType),
				new ProgressRequestBody.ProgressListener2() {
					@Override
					public void onProgress(long sentBytes, long totalBytes) {
						if (listener != null) {
							listener.onProgress(sentBytes, totalBytes);
						}
					}
				});

		URL url = s3.generatePresignedUrl(presignedUrlRequest);
		Request putRequest = new Request.Builder().url(url).put(body)
				.header("Content-Type", builder.mimeType).build();

		Response response = coreManager.getHttpClient().newCall(putRequest).execute();
		// The response body is closed at once because only the status code is used.
		response.body().close();

		// Only status 200 counts as success; the result URI is the bucket URI with the object path
		// appended.
		if (response.code() == 200) {
			Uri uri = Uri.withAppendedPath(AppConstants.bucketUri, filePath);

			return new UploadResult(uri, size);
		} else {
			throw new IOException("can't upload image to server, server returned a error: " + response);
		}
	}

	/**
	 * Collects the upload options. execute writes its defaults back into these fields, so a
	 * second call reuses the first call's object name and path.
	 */
	public class UploadBuilder {

		private InputStream stream;
		private String fileName;
		private String objectName;
		private String pathTemplate;
		private String mimeType;
		private SecretKey key;
		/**
		 * When true, execute rejects a missing or empty fileName.
		 */
		private boolean requireName;

		private UploadBuilder() {
		}

		public UploadBuilder setKey(SecretKey key) {
			this.key = key;
			return this;
		}

		public UploadBuilder setSource(ContentResolver contentResolver, Uri source)
				throws UnsupportedSchemeException, IOException {
			return setSourceWithDefaults(contentResolver, source, null, null);
		}

		public UploadBuilder setSourceWithDefaults(ContentResolver contentResolver, Uri source, String defaultFileName,
				String defaultMimeType) throws UnsupportedSchemeException, IOException {
			// The source supplies the stream, extension and MIME type; the given defaults are used
			// only where the source returns empty values.
			UriSource src = UriSource.create(source, contentResolver);
			this.stream = src.openInputStream();
			fileName = src.getExtension();
			if (TextUtils.isEmpty(this.fileName)) {
				this.fileName = defaultFileName;
			}
			mimeType = src.getMimeType();
			if (TextUtils.isEmpty(mimeType)) {
				this.mimeType = defaultMimeType;
			}
			return this;
		}

		public UploadBuilder setFileName(String fileName) {
			this.fileName = fileName;
			return this;
		}

		public UploadBuilder setRequireName(boolean requireName) {
			this.requireName = requireName;
			return this;
		}

		public UploadBuilder setStream(InputStream stream) {
			this.stream = stream;
			return this;
		}

		public UploadBuilder setObjectName(String objectName) {
			this.objectName = Preconditions.checkNotNull(objectName);
			return this;
		}

		public UploadBuilder setPathTemplate(String pathTemplate) {
			this.pathTemplate = Preconditions.checkNotNull(pathTemplate);
			return this;
		}

		/**
		 * Requires a stream and, if requireName is set, a fileName. A missing MIME type is derived
		 * from fileName as an extension, and the call fails if none is found. The object name
		 * defaults to a random UUID and the path template to a fixed per-identity folder.
		 */
		public UploadResult execute(final ProgressListener2 listener) throws Exception {
			Preconditions.checkState(stream != null);
			Preconditions.checkState(!requireName || !TextUtils.isEmpty(fileName));

			if (mimeType == null && fileName != null) {
				MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
				mimeType = mimeTypeMap.getMimeTypeFromExtension(fileName);
			}
			Preconditions.checkNotNull(mimeType);

			if (objectName == null) {
				objectName = UUID.randomUUID().toString();
			}

			if (pathTemplate == null) {
				pathTemplate = "cognito/demoapp/{identity_id}/{file_name}";
			}

			return uploadFile(this, listener);
		}
	}

	/**
	 * Holds the stored object's URI, which is never null, and the byte size passed on by the
	 * upload.
	 */
	public static final class UploadResult {
		private final Uri uri;
		private final long size;

		private UploadResult(Uri uri, long size) {
			this.uri = Preconditions.checkNotNull(uri);
			this.size = size;
		}

		public Uri getUri() {
			return uri;
		}

		public long getSize() {
			return size;
		}
	}

	/**
	 * Only encrypted uploads call checkCancelled, onStart and onChunk; every upload with a
	 * listener gets onProgress during the PUT.
	 */
	public interface ProgressListener2 {

		public void checkCancelled() throws InterruptedException;

		public void onStart(long contentLength, long transferSize);

		public void onChunk(long processedSize, long totalSize);

		public void onProgress(long uploadProgressBytes, long totalBytes);
	}
}
