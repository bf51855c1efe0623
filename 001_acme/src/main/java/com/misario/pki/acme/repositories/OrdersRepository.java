/*
 * Spring Data MongoDB repository for ACME orders, finding orders by linked authorization ids or by
 * an expiry before a given date.
 */
package com.misario.pki.acme.repositories;

import com.misario.pki.acme.model.db.AcmeOrder;

import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface OrdersRepository extends MongoRepository<AcmeOrder, String> {
    /**
     * Orders holding any of the given authorization ids among their authorizationIds.
     */
    @Query("{'authorizationIds' : {$in : ?0}}")
    List<AcmeOrder> findByAuthorizationIds(String[] ids);

    /**
     * The comparison is strictly earlier than the given date, so an order expiring exactly at that
     * date is not returned.
     */
    List<AcmeOrder> findByExpiresBefore(Date date);
}
