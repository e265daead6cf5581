/*
 * Defines the custom GraphQL scalars the schema uses and how each one converts between wire
 * strings and Java values. Two are added through runtime wiring: a generic Object scalar, and
 * Markdown as an alias of String. The rest are Coercing implementations registered by name through
 * the scalar annotation, and they share one pattern. parseValue converts a variable's toString
 * form, and parseLiteral accepts only string literals in query text, rejecting other kinds with
 * CoercingParseLiteralException. serialize renders the matching Java type as a string and rejects
 * anything else with CoercingSerializeException.
 */
package io.moderne.dx.graphql.scalars;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsRuntimeWiring;
import com.netflix.graphql.dgs.DgsScalar;

import graphql.Scalars;
import graphql.language.StringValue;
import graphql.scalars.ExtendedScalars;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.idl.RuntimeWiring;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomScalarsConfiguration {
    private static final Logger log = LoggerFactory.getLogger(CustomScalarsConfiguration.class);

    @DgsComponent
    public class ObjectScalar {
        @DgsRuntimeWiring
        public RuntimeWiring.Builder addScalar(RuntimeWiring.Builder builder) {
            // Registers the extended-scalars Object type so fields can carry arbitrary maps and
            // lists.
            return builder.scalar(ExtendedScalars.Object);
        }
    }

    /**
     * Longs are exchanged as strings on the wire in both directions.
     */
    @DgsScalar(name = "Long")
    public class LongScalar implements Coercing<Long, String> {

        @Override
        public Long parseValue(Object input) {
            // Any variable whose text form is a decimal long is accepted, so both 42 and "42"
            // parse; other text throws NumberFormatException.
            return Long.parseLong(input.toString());
        }

        @Override
        public Long parseLiteral(Object input) {
            // Only a quoted literal is accepted: "42" parses, while an unquoted integer literal 42
            // in the query is rejected.
            if (input instanceof StringValue) {
                return Long.parseLong(((StringValue) input).getValue());
            } else {
                throw new CoercingParseLiteralException(
                        "Value is not a valid long");
            }
        }

        @Override
        public String serialize(Object dataFetcherResult) {
            if (dataFetcherResult instanceof Long) {
                return Long.toString((Long) dataFetcherResult);
            }
            throw new CoercingSerializeException("Not a valid long");
        }
    }

    @DgsComponent
    public class MarkdownScalar {
        @DgsRuntimeWiring
        public RuntimeWiring.Builder addScalar(RuntimeWiring.Builder builder) {
            // Markdown behaves exactly like String when parsing and serializing; only the schema
            // type name differs.
            return builder.scalar(ExtendedScalars.newAliasedScalar("Markdown")
                    .aliasedScalar(Scalars.GraphQLString).build());
        }
    }

    /**
     * Incoming values are decoded from Base64 to text, and outgoing values are encoded to Base64.
     */
    @DgsScalar(name = "Base64")
    public class Base64Scalar implements Coercing<String, String> {

        @Override
        public String parseValue(Object input) {
            try {
                // Decoded bytes become text using the platform default charset. Input that is not
                // valid Base64 is logged and passed through unchanged rather than rejected, and
                // the literal path below does the same.
                return new String(Base64.getDecoder().decode(input.toString()));
            } catch(IllegalArgumentException e) {
                log.warn("Failed to decode Base64 value: {}", input);
                return input.toString();
            }
        }

        @Override
        public String parseLiteral(Object input) {
            if (input instanceof StringValue) {
                String value = ((StringValue) input).getValue();
                try {
                    return new String(Base64.getDecoder().decode(value));
                } catch(IllegalArgumentException e) {
                    log.warn("Failed to decode Base64 value: {}", value);
                    return value;
                }
            } else {
                throw new CoercingParseLiteralException(
                        "Value is not a valid base64 string");
            }
        }

        @Override
        public String serialize(Object dataFetcherResult) {
            if (dataFetcherResult instanceof String) {
                // Strings are encoded from their UTF-8 bytes, so "hi" becomes "aGk=".
                return Base64.getEncoder().encodeToString(((String) dataFetcherResult).getBytes(StandardCharsets.UTF_8));
            } else if (dataFetcherResult instanceof ByteBuffer) {
                // ByteBuffer.array() exposes the whole backing array and throws for buffers that
                // have no accessible array, such as read-only ones.
                return Base64.getEncoder().encodeToString(((ByteBuffer) dataFetcherResult).array());
            }
            throw new CoercingSerializeException("Not a valid base64 string");
        }
    }

    @DgsScalar(name = "Duration")
    public class DurationScalar implements Coercing<Duration, String> {
        @Override
        public Duration parseValue(Object input) {
            // Uses ISO-8601 duration text: "PT1H30M" is ninety minutes, and serialize writes the
            // same form back.
            return Duration.parse(input.toString());
        }

        @Override
        public Duration parseLiteral(Object input) {
            if (input instanceof StringValue) {
                return Duration.parse(((StringValue) input).getValue());
            } else {
                throw new CoercingParseLiteralException(
                        "Value is not a valid duration");
            }
        }

        @Override
        public String serialize(Object dataFetcherResult) {
            if (dataFetcherResult instanceof Duration) {
                return ((Duration) dataFetcherResult).toString();
            }
            throw new CoercingSerializeException("Not a valid Duration");
        }
    }

    @DgsScalar(name = "Date")
    public class LocalDateScalar implements Coercing<LocalDate, String> {

        @Override
        public LocalDate parseValue(Object input) {
            // Dates use ISO local date form, year-month-day with no time or zone; anything else
            // throws DateTimeParseException.
            return LocalDate.parse(input.toString(), DateTimeFormatter.ISO_LOCAL_DATE);
        }

        @Override
        public LocalDate parseLiteral(Object input) {
            if (input instanceof StringValue) {
                return LocalDate.parse(((StringValue) input).getValue(), DateTimeFormatter.ISO_LOCAL_DATE);
            } else {
                throw new CoercingParseLiteralException(
                        "Value is not a valid ISO local date");
            }
        }

        @Override
        public String serialize(Object dataFetcherResult) {
            if (dataFetcherResult instanceof LocalDate) {
                return ((LocalDate) dataFetcherResult).format(DateTimeFormatter.ISO_LOCAL_DATE);
            }
            throw new CoercingSerializeException("Not a valid LocalDate");
        }
    }

    @DgsScalar(name = "DateTime")
    public class OffsetDateTimeScalar implements Coercing<OffsetDateTime, String> {

        @Override
        public OffsetDateTime parseValue(Object input) {
            // ISO_DATE_TIME treats the offset as optional, but OffsetDateTime needs one, so text
            // without an offset throws DateTimeParseException.
            return OffsetDateTime.parse(input.toString(), DateTimeFormatter.ISO_DATE_TIME);
        }

        @Override
        public OffsetDateTime parseLiteral(Object input) {
            if (input instanceof StringValue) {
                return OffsetDateTime.parse(((StringValue) input).getValue(), DateTimeFormatter.ISO_DATE_TIME);
            } else {
                throw new CoercingParseLiteralException(
                        "Value is not a valid ISO date time");
            }
        }

        @Override
        public String serialize(Object dataFetcherResult) {
            if (dataFetcherResult instanceof OffsetDateTime) {
                // Output includes the offset, so it parses back through parseValue.
                return ((OffsetDateTime) dataFetcherResult).format(DateTimeFormatter.ISO_DATE_TIME);
            }
            throw new CoercingSerializeException("Not a valid DateTime");
        }
    }

    @DgsScalar(name = "Path")
    public class PathScalar implements Coercing<Path, String> {

        @Override
        public Path parseValue(Object input) {
            // Resolved against the default file system with no existence check; text that file
            // system rejects throws InvalidPathException.
            return Paths.get(input.toString());
        }

        @Override
        public Path parseLiteral(Object input) {
            if (input instanceof StringValue) {
                return Paths.get(((StringValue) input).getValue());
            } else {
                throw new CoercingParseLiteralException(
                        "Value is not a valid Path");
            }
        }

        @Override
        public String serialize(Object dataFetcherResult) {
            if (dataFetcherResult instanceof Path) {
                // Writes the path's own string form, which Paths.get accepts again on input.
                return dataFetcherResult.toString();
            }
            throw new CoercingSerializeException("Not a valid Path");
        }
    }
}
