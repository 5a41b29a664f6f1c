package com.obvalor.data.service;

import com.obvalor.system.api.domain.SysUser;

/**
 * 用户 业务层
 */
public interface ISysUserService {

    /**
     * 通过用户ID查询用户及其部门
     *
     * @param userId 用户ID
     * @return 用户, 不存在时为 null
     */
    SysUser selectUserById(Long userId);
}
