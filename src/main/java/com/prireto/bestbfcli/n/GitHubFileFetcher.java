package com.prireto.bestbfcli.n;

import android.util.Base64;

import d.l.b.c_2;

import com.prireto.bestbfcli.n.b.GithubFile;

import h.d_2;
import h.r;
import h.s;
import h.w.o;

public final class GitHubFileFetcher {

    private final FileContentListener listener;

    public final FileContentListener getListener() {
        return this.listener;
    }

    public GitHubFileFetcher(FileContentListener gitHubListener) {
        c_2.b(gitHubListener, "gitHubListener");
        this.listener = gitHubListener;
    }

    public final void fetchFile(String fileName) {
        c_2.b(fileName, "fileName");
        // Requests contents/{fileName} relative to the base URL and reports the result to the
        // listener from the callback, never by return value.
        GithubApiService.FACTORY.createService().getFileContents(fileName).a(new d_2<GithubFile>() {
            @Override
            public void a(h.b_2<GithubFile> call, r<GithubFile> response) {
                c_2.b(call, "call");
                c_2.b(response, "response");

                FileContentListener listener = GitHubFileFetcher.this.getListener();
                // The body is null for an error response, so name and content are read null-safely
                // and a failed request reaches the content check below.
                GithubFile gitHubFile = response.a();
                String name = gitHubFile != null ? gitHubFile.getName() : null;
                GithubFile gitHubFile2 = response.a();

                String content = gitHubFile2 != null ? gitHubFile2.getContent() : null;
                // An error response has no body, so there is nothing to decode
                if (content == null) {
                    listener.onFileLoaded(false, null, null);
                    return;
                }
                // The contents endpoint returns the file body as Base64 text; DEFAULT flags accept
                // the line breaks that text may contain.
                byte[] decodedBytes = Base64.decode(content, Base64.DEFAULT);
                c_2.a(decodedBytes, "Base64.decode(response.body()?.content, 0)");
                // Success is reported only when content was present; a file whose decoded text is
                // empty still counts as loaded.
                listener.onFileLoaded(true, name, new String(decodedBytes, d.o.c_2.a));
            }

            @Override
            public void a(h.b_2<GithubFile> call, Throwable t) {
                c_2.b(call, "call");
                c_2.b(t, "t");

                GitHubFileFetcher.this.getListener().onFileLoaded(false, null, null);
            }
        });
    }

    public interface FileContentListener {

        /**
         * On failure both fileName and fileContent are null; on success fileContent is the decoded
         * text and fileName may still be null.
         */
        void onFileLoaded(boolean success, String fileName, String fileContent);
    }

    public interface GithubApiService {

        ServiceFactory FACTORY = ServiceFactory.INSTANCE;

        @h.w.d_2("contents/{fileName}")
        h.b_2<GithubFile> getFileContents(@o(value = "fileName") String fileName);

        public final static class ServiceFactory {

            static final ServiceFactory INSTANCE;

            /**
             * Builds a new Retrofit client on every call, so each fetchFile pays that setup cost;
             * the base URL must keep its trailing slash for relative paths to resolve under it.
             */
            public final GithubApiService createService() {
                s.b_2 builder = new s.b_2();
                builder.a(h.v.a.a_2.a());
                builder.a("https://api.github.com/repos/sample-dev/newCli_Database/");
                Object object = builder.a().a(GithubApiService.class);
                c_2.a(object, "retrofit.create(GithubApiService::class.java)");
                return (GithubApiService) object;
            }

            private ServiceFactory() {
            }

            static {
                ServiceFactory serviceFactory = new ServiceFactory();
                INSTANCE = serviceFactory;
            }
        }
    }
}
