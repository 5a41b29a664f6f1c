/*
 * Loads a user's department code with one JDBC query and wraps it as a SysUser whose only filled
 * field is its SysDept.
 */
package com.obvalor.data.service.impl;

import com.obvalor.data.service.ISysUserService;
import com.obvalor.system.api.domain.SysDept;
import com.obvalor.system.api.domain.SysUser;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 用户 业务层处理: 读取 sys_user 及其 sys_dept 的部门编码
 */
@Service
public class SysUserServiceImpl implements ISysUserService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public SysUser selectUserById(Long userId) {
        // Left join: a user whose dept_id matches no sys_dept row still yields a row, with a null
        // department code.
        List<SysUser> users = jdbcTemplate.query(
                "select d.dept_code from sys_user u left join sys_dept d on d.dept_id = u.dept_id where u.user_id = ?",
                (rs, rowNum) -> {
                    SysDept dept = new SysDept();
                    dept.setDeptCode(rs.getString("dept_code"));
                    SysUser user = new SysUser();
                    user.setDept(dept);
                    return user;
                },
                userId);
        // No matching user gives null; with several rows only the first is returned.
        return users.isEmpty() ? null : users.get(0);
    }
}
