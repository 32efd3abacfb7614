package io.lanvilix.workflow.ddd;

import java.util.List;
import java.util.Optional;

/**
 * Minimal shared persistence port for DDD aggregates.
 *
 * @param <AggregateType> aggregate type
 * @param <IdType> aggregate identifier type
 */
public interface AggregateRepository<AggregateType, IdType> {

    /**
     * An unknown id gives an empty Optional, not null.
     */
    Optional<AggregateType> findById(IdType id);

    AggregateType save(AggregateType aggregate);

    AggregateType delete(AggregateType aggregate);

    List<AggregateType> findAll();
}
