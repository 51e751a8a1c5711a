package com.gallavio.dal;

import com.gallavio.client.entity.Member;
import com.gallavio.storage.Table;

import java.io.IOException;
import java.util.List;

/**
 * Stores which users belong to which label.
 */
public interface ILabelUsersRepository {

    /**
     * Returns the members of the label, never null.
     */
    List<Member> getAllByLabelId(long labelId) throws IOException;

    /**
     * Stores the given members.
     */
    void insert(List<Member> labelMembers) throws IOException, Table.BulkOperationException;

    /**
     * Returns the owner of the label, or null when it is not known.
     */
    Member getLabelOwner(long labelId) throws IOException;

    /**
     * Deletes the members of the label and returns how many were deleted.
     */
    int deleteAllByLabelId(long labelId) throws IOException;

    /**
     * Deletes all the members of all the labels.
     */
    void reset() throws IOException;

    /**
     * Returns the member with the given user id in the label, or null.
     */
    Member getUserByUserIdAndLabelId(String userId, long labelId) throws IOException;
}
