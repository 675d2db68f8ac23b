/*
 * Decides whether one user may act on indices, templates, scripts, pipelines and rollup jobs; a
 * check passes by returning normally and denies by throwing AuthorizationException. The
 * constructor fixes the user's groups from the shared group cache and derives super status once.
 * Each check then tries grants in a fixed order: a null or system name, then super status, then
 * ownership from the matching owner cache (the owner must also be in the default ES group), and
 * for indices the per-group grants in PermissionMappingCache. Set overloads apply the single-item
 * check to each element and stop at the first denial, so an empty set always passes.
 */
package com.huawei.es.security.author.tool;

import com.google.common.collect.Sets;
import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.author.bean.IndicesPermission;
import com.huawei.es.security.author.bean.IndicesPermission.IndexPermission;
import com.huawei.es.security.author.cache.GroupMappingCache;
import com.huawei.es.security.author.cache.IndexOwnerCache;
import com.huawei.es.security.author.cache.PermissionMappingCache;
import com.huawei.es.security.author.cache.PipelineOwnerCache;
import com.huawei.es.security.author.cache.RollupOwnerCache;
import com.huawei.es.security.author.cache.ScriptOwnerCache;
import com.huawei.es.security.author.cache.TemplateOwnerCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PermissionChecker {
    private static final Logger LOGGER = LogManager.getLogger(PermissionChecker.class);
    /**
     * A single group cache is shared by every checker instance, and a checker reads it only during
     * construction.
     */
    private static final GroupMappingCache GROUP_MAPPING_CACHE = new GroupMappingCache();
    private final boolean isSuper;
    private final String user;
    private final Set<String> groups;
    /**
     * Every index check below lets these names through without any lookup; the template, script,
     * pipeline and rollup checks do not consult this set.
     */
    private final Set<String> systemIndex = Sets.newHashSet(".tasks");

    /**
     * 初始化用户所属组
     * 
     * @param superUser String
     * @param user String
     */
    public PermissionChecker(String superUser, String user) {
        this.user = user;
        // The groups are copied into an unmodifiable set here, so later group changes in the cache
        // are not seen by this checker.
        this.groups = Collections.unmodifiableSet(new HashSet<>(GROUP_MAPPING_CACHE.getGroups(user)));

        // superUser must be non-null or equals throws NullPointerException. The user is super when
        // named as the super user or when isSuperGroup accepts any of its groups.
        this.isSuper = superUser.equals(user) || isSuperGroup(groups);
    }

    /**
     * Get user.<br>
     * 
     * @return String user
     */
    public String getUser() {
        return this.user;
    }

    public boolean isSuper() {
        return this.isSuper;
    }

    /**
     * Exact, case-sensitive membership test on the copied group set.
     */
    public boolean containerGroup(String group) {
        return groups.contains(group);
    }

    public void checkPermission(Set<String> indices, IndexPermission permission)
            throws AuthorizationException {
        for (String index : indices) {
            checkPermission(index, permission);
        }
    }

    /**
     * If the normal check denies, the denial is swallowed only when the index has no recorded
     * owner and the user is in the default ES group. An index with a recorded owner that fails the
     * normal check stays refused.
     */
    public void checkPermissionForWriteAction(String index, IndexPermission permission)
            throws AuthorizationException {
        try {
            checkPermission(index, permission);
        } catch (AuthorizationException e) {
            IndexOwner indexOwner = IndexOwnerCache.getOwner(index);
            if (null != indexOwner || !containerGroup(AuthorityConstants.ES_GROUP_DEFAULT)) {
                throw e;
            }
        }
    }

    /**
     * 用户权限校验
     * 
     * @param index String
     * @param permission IndexPermission
     * @throws AuthorizationException
     */
    public void checkPermission(String index, IndexPermission permission)
            throws AuthorizationException {
        if (null == index || systemIndex.contains(index)) {
            return;
        }

        // 超级管理员
        if (isSuper) {
            return;
        }

        // The owner is fetched here, not through checkOwner(String), so the same object can be
        // named in the denial message, with "NA" when no owner is recorded.
        IndexOwner indexOwner = IndexOwnerCache.getOwner(index);
        // 用户拥有者和索引拥有者相同
        if (checkOwner(indexOwner)) {
            return;
        }

        // 检查用户组是否拥有index的对应权限
        if (checkGroup(index, permission)) {
            return;
        }

        String indexOwnerString = null == indexOwner ? "NA" : indexOwner.getUser();

        throw new AuthorizationException("permission information for user [" + user
                + "] is exception, index [" + index + "] ,this index owner is ["
                + indexOwnerString + "], your group is [" + groups + "]");
    }

    public void checkTemplateOwnerPrivilege(String template) throws AuthorizationException {
        if (null == template) {
            return;
        }

        // 超级管理员
        if (isSuper) {
            return;
        }

        // Ownership is the only non-super grant here: the template must have a recorded owner
        // equal to this user, and the user must be in the default ES group. No group permission
        // list is consulted.
        if (checkTemplateOwner(template)) {
            return;
        }
        throw new AuthorizationException(
                "permission denied for template [" + template + "] but user [" + user + "]");
    }

    public void checkTemplateOwnerPrivilege(Set<String> templates) throws AuthorizationException {
        for (String template : templates) {
            checkTemplateOwnerPrivilege(template);
        }
    }

    public void checkScriptOwnerPrivilege(String script) throws AuthorizationException {
        if (null == script) {
            return;
        }

        // 超级管理员
        if (isSuper) {
            return;
        }

        if (checkScriptOwner(script)) {
            return;
        }
        throw new AuthorizationException(
                "permission denied for script [" + script + "] but user [" + user + "]");
    }

    public void checkScriptOwnerPrivilege(Set<String> scripts) throws AuthorizationException {
        for (String script : scripts) {
            checkScriptOwnerPrivilege(script);
        }
    }

    public void checkPipelineOwnerPrivilege(String pipeline) throws AuthorizationException {
        if (null == pipeline) {
            return;
        }

        // 超级管理员
        if (isSuper) {
            return;
        }

        if (checkPipelineOwner(pipeline)) {
            return;
        }
        throw new AuthorizationException(
                "permission denied for pipeline [" + pipeline + "] but user [" + user + "]");
    }

    public void checkPipelineOwnerPrivilege(Set<String> pipelines) throws AuthorizationException {
        for (String pipeline : pipelines) {
            checkPipelineOwnerPrivilege(pipeline);
        }
    }

    public void checkRollupOwnerPrivilege(String rollupId) throws AuthorizationException {
        if (null == rollupId) {
            return;
        }

        // 超级管理员
        if (isSuper) {
            return;
        }

        if (checkRollupOwner(rollupId)) {
            return;
        }

        // Unlike the template, script and pipeline checks, a non-owner still passes when
        // checkAccessPrivilege does. Its denial is replaced by a message that names the rollup
        // job.
        try {
            checkAccessPrivilege();
        } catch (AuthorizationException e) {
            throw new AuthorizationException(
                    "permission denied for user [" + user + "], rollup job[" + rollupId
                            + "], you are belong to [" + groups + "] , but this request needs at least in ["
                            + AuthorityConstants.ES_GROUP_DEFAULT + "] group.");
        }
    }

    /**
     * All four owner helpers share one pattern: grant only when an owner is recorded, the owner's
     * user equals this user exactly, and the user is in the default ES group. On refusal they log
     * the owner details, or a warning when no owner is recorded.
     */
    private boolean checkTemplateOwner(String template) {
        IndexOwner templateOwner = TemplateOwnerCache.getOwner(template);
        if (null != templateOwner && user.equals(templateOwner.getUser())
                && containerGroup(AuthorityConstants.ES_GROUP_DEFAULT)) {
            return true;
        }

        if (templateOwner != null) {
            loggerIndexInfo(templateOwner);
        } else {
            LOGGER.warn("Failed to check template {} owner.", template);
        }

        return false;
    }

    private boolean checkScriptOwner(String script) {
        IndexOwner scriptOwner = ScriptOwnerCache.getOwner(script);
        if (null != scriptOwner && user.equals(scriptOwner.getUser())
                && containerGroup(AuthorityConstants.ES_GROUP_DEFAULT)) {
            return true;
        }

        if (scriptOwner != null) {
            loggerIndexInfo(scriptOwner);
        } else {
            LOGGER.warn("Failed to check script {} owner.", script);
        }

        return false;
    }

    private boolean checkPipelineOwner(String pipeline) {
        IndexOwner pipelineOwner = PipelineOwnerCache.getOwner(pipeline);
        if (null != pipelineOwner && user.equals(pipelineOwner.getUser())
                && containerGroup(AuthorityConstants.ES_GROUP_DEFAULT)) {
            return true;
        }

        if (pipelineOwner != null) {
            loggerIndexInfo(pipelineOwner);
        } else {
            LOGGER.warn("Failed to check pipeline {} owner.", pipeline);
        }

        return false;
    }

    private boolean checkRollupOwner(String rollupId) {
        IndexOwner rollupOwner = RollupOwnerCache.getOwner(rollupId);
        if (null != rollupOwner && user.equals(rollupOwner.getUser())
                && containerGroup(AuthorityConstants.ES_GROUP_DEFAULT)) {
            return true;
        }

        if (rollupOwner != null) {
            loggerIndexInfo(rollupOwner);
        } else {
            LOGGER.warn("Failed to check rollup job {} owner.", rollupId);
        }
        return false;
    }

    /**
     * Looser than checkIndexJustWriteOrReadPrivilege: any default-group member passes for every
     * index with no ownership check. Other users need a group grant that implies WRITE; failing
     * that, READ is tried, so a read-only grant is enough.
     */
    public void checkIndexWriteOrReadPrivilege(String index) throws AuthorizationException {
        if (null == index || systemIndex.contains(index)) {
            return;
        }

        // 超级管理员
        if (isSuper) {
            return;
        }

        if (containerGroup(AuthorityConstants.ES_GROUP_DEFAULT)) {
            return;
        }

        // 检查用户组是否拥有index的对应权限
        if (checkGroup(index, IndexPermission.WRITE)) {
            return;
        }

        if (checkGroup(index, IndexPermission.READ)) {
            return;
        }

        throw new AuthorizationException(
                "permission denied for user [" + user + "], index [" + index + "]");
    }

    public void checkIndexWriteOrReadPrivilege(Set<String> indices) throws AuthorizationException {
        for (String index : indices) {
            checkIndexWriteOrReadPrivilege(index);
        }
    }

    /**
     * Default-group membership alone is not enough here. The user must own the index (and be in
     * the default group), or hold a group grant implying WRITE or READ.
     */
    public void checkIndexJustWriteOrReadPrivilege(String index) throws AuthorizationException {
        if (null == index || systemIndex.contains(index)) {
            return;
        }

        // 超级管理员
        if (isSuper) {
            return;
        }
        if (checkOwner(index)) {
            return;
        }

        // 检查用户组是否拥有index的对应权限
        if (checkGroup(index, IndexPermission.WRITE)) {
            return;
        }

        if (checkGroup(index, IndexPermission.READ)) {
            return;
        }

        throw new AuthorizationException(
                "permission denied for user [" + user + "], index [" + index + "]");
    }

    public void checkIndexJustWriteOrReadPrivilege(Set<String> indices)
            throws AuthorizationException {
        for (String index : indices) {
            checkIndexJustWriteOrReadPrivilege(index);
        }
    }

    /**
     * Ownership only: group grants are never consulted, so a group grant at any level does not
     * help.
     */
    public void checkIndexOwnerPrivilege(String index) throws AuthorizationException {
        if (null == index || systemIndex.contains(index)) {
            return;
        }

        // 超级管理员
        if (isSuper) {
            return;
        }

        if (checkOwner(index)) {
            return;
        }

        throw new AuthorizationException(
                "permission denied for user [" + user + "], index [" + index + "]");
    }

    public void checkIndexOwnerPrivilege(Set<String> indices) throws AuthorizationException {
        for (String index : indices) {
            checkIndexOwnerPrivilege(index);
        }
    }

    /**
     * A coarse gate for requests not tied to one object. It passes for super users and for members
     * of the default or super ES group, whatever their index grants.
     */
    public void checkAccessPrivilege() throws AuthorizationException {
        if (isSuper || containerGroup(AuthorityConstants.ES_GROUP_DEFAULT)
                || containerGroup(AuthorityConstants.ES_SUPERGROUP_DEFAULT)) {
            return;
        }
        throw new AuthorizationException("permission denied for user ["
                + user + "] , you are belong to [" + groups
                + "] , but this request needs at least in ["
                + AuthorityConstants.ES_GROUP_DEFAULT + "] group.");
    }

    public void checkSuperPrivilege() throws AuthorizationException {
        if (isSuper) {
            return;
        }
        throw new AuthorizationException("permission denied for user [" + user
                + "] , this request needs super group.");
    }

    /**
     * The index name must exactly equal an entry's index, case-sensitively, with no pattern
     * matching, so an entry "logs-*" does not match "logs-1". The check passes as soon as one
     * entry's permission implies the requested one. A group with no cached list is skipped, and
     * each matching entry that falls short is logged at info level.
     */
    private boolean checkGroup(String index, IndexPermission permission) {
        for (String group : groups) {
            List<IndicesPermission> permissionList =
                    PermissionMappingCache.getIndexPermission(group);
            LOGGER.debug("Index:{},group:{},permissionList:{}", index, group, permissionList);
            if (null == permissionList) {
                continue;
            }
            for (IndicesPermission indicesPermission : permissionList) {
                if (index.equals(indicesPermission.getIndex())) {
                    IndexPermission indexPermission = indicesPermission.getIndexPermission();
                    if (indexPermission.implies(permission)) {
                        return true;
                    } else {
                        LOGGER.info("Index:{},group:{},indexPermission:{},need permission:{}", index,
                                group, indexPermission, permission);
                    }
                }
            }

        }
        return false;
    }

    /**
     * Check whether the current user owns the index and is in the default es group.
     * 
     * @param index String
     */
    private boolean checkOwner(String index) {
        IndexOwner indexOwner = IndexOwnerCache.getOwner(index);
        return checkOwner(indexOwner);
    }

    /**
     * Ownership counts only together with default-group membership. An owner outside that group is
     * refused, and the owner details are logged.
     */
    private boolean checkOwner(IndexOwner indexOwner) {
        if (null == indexOwner) {
            LOGGER.warn("Get a wrong index owner, the index owner was null.");
            return false;
        }

        if (user.equals(indexOwner.getUser())) {
            if (containerGroup(AuthorityConstants.ES_GROUP_DEFAULT)) {
                return true;
            }
        }

        loggerIndexInfo(indexOwner);

        return false;
    }

    private void loggerIndexInfo(IndexOwner indexOwner) {
        LOGGER.info(
                "Index owner for [{}] is [{}],current user is [{}]."
                        + "The default es group is[{}],current is in the default es group[{}].",
                indexOwner.getIndex(), indexOwner.getUser(), user,
                AuthorityConstants.ES_GROUP_DEFAULT,
                containerGroup(AuthorityConstants.ES_GROUP_DEFAULT));
    }

    /**
     * Static and based only on group names and PermissionMappingCache, which lets the constructor
     * call it. A group makes the user super if it is the default super group, if it matches a
     * second fixed group name ignoring case, or if any of its permission entries is for index "*".
     * For example, groups {"ops"}, where "ops" holds an entry for "*", give true.
     */
    protected static boolean isSuperGroup(Set<String> groups) {
        for (String group : groups) {
            if (AuthorityConstants.ES_SUPERGROUP_DEFAULT.equals(group)
                    || "system_administrator_186".equalsIgnoreCase(group)) {
                return true;
            }

            List<IndicesPermission> permissionList =
                    PermissionMappingCache.getIndexPermission(group);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("List the group and index, group:{}, index permission:{}", group,
                        permissionList);
            }

            if (null == permissionList) {
                continue;
            }

            for (IndicesPermission indicesPermission : permissionList) {
                if ("*".equals(indicesPermission.getIndex())) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * 如果请求命中全部索引，则需要超级用户权限，否则校验索引的读权限
     * 
     * @param indexName alias name.
     * @throws AuthorizationException
     */
    public void checkReadIndexPermission(String indexName) throws AuthorizationException {
        // Any other name goes through the full index check with READ, including its null and
        // system-index shortcuts.
        if (Alias2IndexTurner.isHitAll(indexName)) {
            checkSuperPrivilege();
        } else {
            checkPermission(indexName, IndexPermission.READ);
        }
    }
}
