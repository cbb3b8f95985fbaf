/*
 * Fetches one file from a repository contents endpoint over Retrofit and hands its decoded text to
 * a FileContentListener. fetchFile asks ServiceFactory for a service and enqueues an asynchronous
 * GET for contents/{fileName}. The callback decodes the base64 content field of the GithubFile
 * body as UTF-8. The listener receives (true, name, text) on success and (false, null, null) when
 * the body or its content is missing or the request itself fails. The base URL comes from the
 * system property newcli.contents.url, with a built-in default.
 */
package com.prireto.bestbfcli.n;

import android.util.Base64;

import kotlin.jvm.internal.Intrinsics;

import com.prireto.bestbfcli.n.b.GithubFile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

public final class GitHubFileFetcher {

    private final FileContentListener listener;

    public final FileContentListener getListener() {
        return this.listener;
    }

    public GitHubFileFetcher(FileContentListener gitHubListener) {
        Intrinsics.checkParameterIsNotNull(gitHubListener, "gitHubListener");
        this.listener = gitHubListener;
    }

    /**
     * Returns at once, and the result reaches the listener later through the Retrofit callback. A
     * new service is built for every call.
     */
    public final void fetchFile(String fileName) {
        Intrinsics.checkParameterIsNotNull(fileName, "fileName");
        GithubApiService.FACTORY.createService().getFileContents(fileName).enqueue(new Callback<GithubFile>() {
            @Override
            public void onResponse(Call<GithubFile> call, Response<GithubFile> response) {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(response, "response");

                FileContentListener listener = GitHubFileFetcher.this.getListener();
                GithubFile gitHubFile = response.body();
                String name = gitHubFile != null ? gitHubFile.getName() : null;
                String content = gitHubFile != null ? gitHubFile.getContent() : null;
                // An error response has no body, so there is nothing to decode
                if (content == null) {
                    listener.onFileLoaded(false, null, null);
                    return;
                }
                byte[] decodedBytes = Base64.decode(content, Base64.DEFAULT);
                Intrinsics.checkExpressionValueIsNotNull(decodedBytes, "Base64.decode(response.body()?.content, 0)");
                // The name comes from the same body but is not checked, so success can be reported
                // with a null name.
                listener.onFileLoaded(true, name, new String(decodedBytes, kotlin.text.Charsets.UTF_8));
            }

            @Override
            public void onFailure(Call<GithubFile> call, Throwable t) {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(t, "t");

                // Transport failures are reported exactly like a missing body, so the listener
                // cannot tell the two apart.
                GitHubFileFetcher.this.getListener().onFileLoaded(false, null, null);
            }
        });
    }

    public interface FileContentListener {

        void onFileLoaded(boolean success, String fileName, String fileContent);
    }

    public interface GithubApiService {

        ServiceFactory FACTORY = ServiceFactory.INSTANCE;

        /**
         * The file name is resolved relative to the base URL.
         */
        @GET("contents/{fileName}")
        Call<GithubFile> getFileContents(@Path(value = "fileName") String fileName);

        public final static class ServiceFactory {

            static final ServiceFactory INSTANCE;

            public final GithubApiService createService() {
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.addConverterFactory(GsonConverterFactory.create());
                // The property is read each time a service is built, so changing it affects later
                // fetches. Retrofit requires the base URL to end with a slash.
                builder.baseUrl(System.getProperty("newcli.contents.url", "https://api.github.com/repos/sample-dev/newCli_Database/"));
                GithubApiService service = builder.build().create(GithubApiService.class);
                Intrinsics.checkExpressionValueIsNotNull(service, "retrofit.create(GithubApiService::class.java)");
                return service;
            }

            private ServiceFactory() {
            }

            static {
                INSTANCE = new ServiceFactory();
            }
        }
    }
}
