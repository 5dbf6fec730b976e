package com.torronix.problem;

import com.torronix.scan.plugin.internal.dep.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.torronix.scan.plugin.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.plugin.internal.dep.com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.scan.plugin.internal.dep.com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@Generated(
    from = "ApiProblem",
    generator = "Immutables"
)
@Immutable
@ParametersAreNonnullByDefault
@SuppressFBWarnings
final class ImmutableApiProblem implements ApiProblem {
    private final int status;
    private final String type;
    @Nullable
    private final String title;
    @Nullable
    private final String detail;

    private ImmutableApiProblem() {
        this.status = 0;
        this.type = null;
        this.title = null;
        this.detail = null;
    }

    private ImmutableApiProblem(final Builder builder) {
        this.status = builder.status;
        this.type = builder.type;
        this.title = builder.title;
        this.detail = builder.detail;
    }

    /**
     * @return The value of the {@code status} attribute
     */
    @JsonProperty("status")
    @Override
    public int getStatus() {
        return status;
    }

    /**
     * @return The value of the {@code type} attribute
     */
    @JsonProperty("type")
    @Override
    public String getType() {
        return type;
    }

    /**
     * @return The value of the {@code title} attribute
     */
    @JsonProperty("title")
    @Override
    public Optional<String> getTitle() {
        return Optional.ofNullable(title);
    }

    /**
     * @return The value of the {@code detail} attribute
     */
    @JsonProperty("detail")
    @Override
    public Optional<String> getDetail() {
        return Optional.ofNullable(detail);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableApiProblem} that have equal attribute values.
     *
     * @param another The object to be compared.
     * @return {@code true} if this object is equal to the given object.
     */
    @Override
    public boolean equals(@Nullable final Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ImmutableApiProblem
            && hasEqualFields(0, (ImmutableApiProblem) another);
    }

    private boolean hasEqualFields(final int ignored, final ImmutableApiProblem another) {
        return status == another.status
            && type.equals(another.type)
            && Objects.equals(title, another.title)
            && Objects.equals(detail, another.detail);
    }

    /**
     * Computes a hash code from attributes: {@code status}, {@code type}, {@code title}, {@code detail}.
     *
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        int h = 5381;
        h += (h << 5) + status;
        h += (h << 5) + type.hashCode();
        h += (h << 5) + Objects.hashCode(title);
        h += (h << 5) + Objects.hashCode(detail);
        return h;
    }

    /**
     * Prints the immutable value {@code ApiProblem} with attribute values.
     *
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ApiProblem{");
        builder.append("status=").append(status);
        builder.append(", ");
        builder.append("type=").append(type);
        if (title != null) {
            builder.append(", ");
            builder.append("title=").append(title);
        }
        if (detail != null) {
            builder.append(", ");
            builder.append("detail=").append(detail);
        }
        return builder.append("}").toString();
    }

    @Deprecated
    @JsonDeserialize
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    @Generated(
        from = "ApiProblem",
        generator = "Immutables"
    )
    static final class JsonSource implements ApiProblem {
        int status;

        boolean hasStatus;
        @Nullable String type;
        @Nullable Optional<String> title = Optional.empty();
        @Nullable Optional<String> detail = Optional.empty();

        @JsonProperty("status")
        public void setStatus(int status) {
            this.status = status;
            this.hasStatus = true;
        }

        @JsonProperty("type")
        public void setType(String type) {
            this.type = type;
        }

        @JsonProperty("title")
        public void setTitle(Optional<String> title) {
            this.title = title;
        }

        @JsonProperty("detail")
        public void setDetail(Optional<String> detail) {
            this.detail = detail;
        }

        @Override
        public int getStatus() { throw new UnsupportedOperationException(); }

        @Override
        public String getType() { throw new UnsupportedOperationException(); }

        @Override
        public Optional<String> getTitle() { throw new UnsupportedOperationException(); }

        @Override
        public Optional<String> getDetail() { throw new UnsupportedOperationException(); }
    }

    /**
     * @param json A JSON-bindable data structure
     * @return An immutable instance of ApiProblem
     */
    @Deprecated
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    static ImmutableApiProblem fromJson(JsonSource json) {
        Builder builder = ImmutableApiProblem.newBuilder();
        if (json.hasStatus) {
            builder.setStatus(json.status);
        }
        if (json.type != null) {
            builder.setType(json.type);
        }
        if (json.title != null) {
            builder.setTitle(json.title);
        }
        if (json.detail != null) {
            builder.setDetail(json.detail);
        }
        return (ImmutableApiProblem) builder.build();
    }

    /**
     * Creates a builder for {@link ApiProblem ApiProblem}.
     * <pre>
     * ImmutableApiProblem.newBuilder()
     *    .setStatus(int) // required {@link ApiProblem#getStatus() status}
     *    .setType(String) // required {@link ApiProblem#getType() type}
     *    .setTitle(Optional&lt;String&gt;) // optional {@link ApiProblem#getTitle() title}
     *    .setDetail(Optional&lt;String&gt;) // optional {@link ApiProblem#getDetail() detail}
     *    .build();
     * </pre>
     *
     * @return A new ImmutableApiProblem builder
     */
    public static ImmutableApiProblem.Builder newBuilder() {
        return new ImmutableApiProblem.Builder();
    }

    /**
     * Builds instances of type {@link ApiProblem ApiProblem}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    @Generated(
        from = "ApiProblem",
        generator = "Immutables"
    )
    @NotThreadSafe
    public static final class Builder {
        private static final long INIT_BIT_STATUS = 0x1L;
        private static final long INIT_BIT_TYPE = 0x2L;
        private long initBits = 0x3L;

        private int status;
        @Nullable private String type;
        @Nullable private String title;
        @Nullable private String detail;

        private Builder() {
        }

        /**
         * Initializes the value for the {@link ApiProblem#getStatus() status} attribute.
         * @param status The value for status
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("status")
        public final Builder setStatus(int status) {
            this.status = status;
            initBits &= ~INIT_BIT_STATUS;
            return this;
        }

        /**
         * Initializes the value for the {@link ApiProblem#getType() type} attribute.
         * @param type The value for type
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("type")
        public final Builder setType(String type) {
            this.type = Objects.requireNonNull(type, "type");
            initBits &= ~INIT_BIT_TYPE;
            return this;
        }

        /**
         * Initializes the optional value {@link ApiProblem#getTitle() title} to title.
         * @param title The value for title
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("title")
        public final Builder setTitle(Optional<String> title) {
            this.title = title.orElse(null);
            return this;
        }

        /**
         * Initializes the optional value {@link ApiProblem#getDetail() detail} to detail.
         * @param detail The value for detail
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("detail")
        public final Builder setDetail(Optional<String> detail) {
            this.detail = detail.orElse(null);
            return this;
        }

        /**
         * Builds a new {@link ApiProblem ApiProblem}.
         * @return An immutable instance of ApiProblem
         * @throws java.lang.IllegalStateException if any required attributes are missing
         */
        public ApiProblem build() {
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableApiProblem(this);
        }

        private String formatRequiredAttributesMessage() {
            List<String> attributes = new ArrayList<>();
            if ((initBits & INIT_BIT_STATUS) != 0) attributes.add("status");
            if ((initBits & INIT_BIT_TYPE) != 0) attributes.add("type");
            return "Cannot build ApiProblem, some of required attributes are not set " + attributes;
        }
    }
}
