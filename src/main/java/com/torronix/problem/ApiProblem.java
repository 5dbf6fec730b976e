/*
 * Describes an HTTP API problem response with a required status and type and an optional title and
 * detail. Jackson binds it through the generated ImmutableApiProblem and leaves absent optional
 * fields out of the output, while the description map and the exception turn a problem into
 * readable error text.
 */
package com.torronix.problem;

import com.torronix.scan.plugin.internal.dep.com.fasterxml.jackson.annotation.JsonInclude;
import com.torronix.scan.plugin.internal.dep.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torronix.scan.plugin.internal.dep.com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.immutables.value.Value;

@Value.Immutable(copy = false)
@Value.Style(
    allParameters = true,
    privateNoargConstructor = true,
    visibility = Value.Style.ImplementationVisibility.PACKAGE,
    overshadowImplementation = true,
    redactedMask = "<redacted>",
    jdkOnly = true
)
@JsonSerialize(as = ImmutableApiProblem.class)
@JsonDeserialize(as = ImmutableApiProblem.class)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public interface ApiProblem {
    int getStatus();

    String getType();

    Optional<String> getTitle();

    Optional<String> getDetail();

    /**
     * An insertion-ordered map keeps the text in the order status, type, then title and detail
     * only when present; for example status 404, type t, no title, detail x gives {status=404,
     * type=t, detail=x}.
     */
    default String describeMap() {
        Map<String, String> propertiesDescription = new LinkedHashMap<>(4);

        propertiesDescription.put("status", String.valueOf(getStatus()));
        propertiesDescription.put("type", getType());
        getTitle().ifPresent(title -> propertiesDescription.put("title", title));
        getDetail().ifPresent(detail -> propertiesDescription.put("detail", detail));

        return propertiesDescription.toString();
    }

    /**
     * Wraps this problem in an unchecked exception; the caller decides whether to throw it.
     */
    default ApiProblemException toException() {
        return new ApiProblemException(this);
    }
}
