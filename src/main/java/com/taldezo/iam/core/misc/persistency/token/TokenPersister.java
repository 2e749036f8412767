package com.taldezo.iam.core.misc.persistency.token;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.persistency.token.TokenStatistics;

import java.util.List;

/**
 * Provides persistence services for tokens.
 */
public interface TokenPersister {

   /**
    * Deletes the given token bean.
    * 
    * @param token the token
    * @throws NotFoundException  if no token with that ID exists
    * @throws PersisterException for general problems
    */
   void delete(TokenBean token) throws NotFoundException, PersisterException;

   /**
    * Deletes a token bean with the specified ID.
    * 
    * @param tokenId the token ID
    * @throws NotFoundException  if no token with that ID exists
    * @throws PersisterException for general problems
    */
   void delete(String tokenId) throws NotFoundException, PersisterException;

   /**
    * Updates a token bean: The ID determines which token to update, the other fields provide the new values.
    * 
    * @param token the token bean
    * @throws NotFoundException  if no token with that ID exists
    * @throws PersisterException for general problems
    */
   void update(TokenBean token) throws NotFoundException, PersisterException;

   /**
    * Retrieves a token bean with the specified ID.
    *
    * @param tokenId the Token ID
    * @return the token bean
    * @throws NotFoundException  if no token with that ID exists
    * @throws PersisterException for general problems
    */
   TokenBean get(String tokenId) throws NotFoundException, PersisterException;

   /**
    * Retrieves Token statistics depending on the filter.
    *
    * @param filter the filter
    * @return token statistics
    * @throws PersisterException for general problems
    */
   TokenStatistics getStatistics(TokenDataProvider.TokenFilter filter) throws PersisterException;

   /**
    * Search and return the Tokens without assignment.
    *
    * @param tokenFilter the filter
    * @return list of all Tokens without assignments
    * @throws PersisterException for general problems
    */
   List<TokenBean> getWithoutAssignment(TokenDataProvider.TokenFilter tokenFilter) throws PersisterException;

   /**
    * Returns all Tokens matching the filter.
    *
    * @param filter the search filter
    * @return list of all Tokens matching the filter
    * @throws PersisterException for general problems
    */
   List<TokenBean> get(TokenDataProvider.TokenFilter filter) throws PersisterException;

}
