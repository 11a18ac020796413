package com.mirovel.ui.navigation

import android.net.Uri

/**
 * 路由常量 - 统一管理所有导航目标
 */
object Routes {
    /** 启动页路由 */
    const val SPLASH = "splash"
    /** 认证页路由（登录/注册） */
    const val AUTH = "auth"
    /** 首页路由（任务列表） */
    const val HOME = "home"
    /** 个人中心页路由 */
    const val PROFILE = "profile"
    
    // 创建任务路由（支持有参数和无参数两种形式）
    // 有语音参数：create_task?voiceText=xxx
    // 无参数：create_task
    /** 创建任务页路由（支持可选的 voiceText 查询参数） */
    const val CREATE_TASK = "create_task?voiceText={voiceText}"
    /** 创建任务页基础路由 */
    const val CREATE_TASK_BASE = "create_task"
    
    // 编辑任务路由（带参数）
    /** 编辑任务页路由模板（需填入 taskId） */
    const val EDIT_TASK = "edit_task/{taskId}"
    
    /** 垃圾桶页路由 */
    const val TRASH = "trash"
    /** 博物馆页路由 */
    const val MUSEUM = "museum"
    
    /**
     * 编辑任务路由辅助函数
     * @param taskId 任务ID
     * @return 完整路由路径
     */
    fun editTask(taskId: String) = "edit_task/$taskId"
    
    /**
     * 创建任务路由辅助函数
     * @param voiceText 可选的语音识别文本（URL编码）
     * @return 完整路由路径
     */
    fun createTask(voiceText: String? = null): String {
        // Only null omits the query, so an empty string still yields "create_task?voiceText=".
        // Uri.encode writes a space as %20 and a "+" as %2B; Navigation decodes the argument once.
        return if (voiceText != null) {
            "create_task?voiceText=${Uri.encode(voiceText)}"
        } else {
            // Returns the plain route, which matches CREATE_TASK with voiceText left unset.
            CREATE_TASK_BASE
        }
    }
}
