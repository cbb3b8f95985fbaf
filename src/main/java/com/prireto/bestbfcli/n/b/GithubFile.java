/*
 * Gson model of one entry from a repository contents response, with @SerializedName mapping the
 * underscored JSON keys onto camel-case fields. Only content and name can be read, and
 * GitHubFileFetcher uses them to produce the file text and its name. equals, hashCode and toString
 * cover all twelve fields.
 */
package com.prireto.bestbfcli.n.b;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

public final class GithubFile {

    @SerializedName(value = "_links")
    private Links links;
    @SerializedName(value = "download_url")
    private String downloadUrl;
    /**
     * The fetcher does not consult this field; it always decodes content as base64.
     */
    private String encoding;
    @SerializedName(value = "git_url")
    private String gitUrl;
    @SerializedName(value = "html_url")
    private String htmlUrl;
    private String content;
    private String name;
    private String path;
    private String sha;
    /**
     * A missing size key leaves the default 0.
     */
    private int size;
    private String type;
    private String url;

    public final String getContent() {
        return this.content;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof GithubFile) {
                GithubFile githubFile = (GithubFile) other;
                // Intrinsics.areEqual treats two nulls as equal, so fields absent from both
                // responses do not break equality.
                if (Intrinsics.areEqual(links, githubFile.links) && Intrinsics.areEqual(content, githubFile.content) && Intrinsics.areEqual(downloadUrl, githubFile.downloadUrl) && Intrinsics.areEqual(encoding, githubFile.encoding) && Intrinsics.areEqual(gitUrl, githubFile.gitUrl) && Intrinsics.areEqual(htmlUrl, githubFile.htmlUrl) && Intrinsics.areEqual(name, githubFile.name) && Intrinsics.areEqual(path, githubFile.path) && Intrinsics.areEqual(sha, githubFile.sha) && (size == githubFile.size) && Intrinsics.areEqual(type, githubFile.type) && Intrinsics.areEqual(url, githubFile.url)) {
                    return true;
                }

            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash, with null counted as 0. With
        // every object field null and size 5, the result stays 0 up to sha, then becomes 0*31+5=5,
        // then 155, then 4805.
        int result = links != null ? links.hashCode() : 0;
        result = result * 31 + (content != null ? content.hashCode() : 0);
        result = result * 31 + (downloadUrl != null ? downloadUrl.hashCode() : 0);
        result = result * 31 + (encoding != null ? encoding.hashCode() : 0);
        result = result * 31 + (gitUrl != null ? gitUrl.hashCode() : 0);
        result = result * 31 + (htmlUrl != null ? htmlUrl.hashCode() : 0);
        result = result * 31 + (name != null ? name.hashCode() : 0);
        result = result * 31 + (path != null ? path.hashCode() : 0);
        result = result * 31 + (sha != null ? sha.hashCode() : 0);
        result = result * 31 + size;
        result = result * 31 + (type != null ? type.hashCode() : 0);
        result = result * 31 + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Includes the whole encoded content, so the string can be as long as the file.
        return "GithubFile(links=" + links + ", content=" + content + ", downloadUrl=" + downloadUrl + ", encoding=" + encoding + ", gitUrl=" + gitUrl + ", htmlUrl=" + htmlUrl + ", name=" + name + ", path=" + path + ", sha=" + sha + ", size=" + size + ", type=" + type + ", url=" + url + ")";
    }
}
