package io.jenkins.plugins.openmfa.util;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Optional;

import jenkins.model.Jenkins;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class JenkinsUtil {

    /** Jenkins' root URL as set under Manage Jenkins > System; empty when unset. */
    @NonNull
    public static Optional<String> getJenkinsRootUrl() {
        return Optional.ofNullable(Jenkins.get().getRootUrl());
    }
}
