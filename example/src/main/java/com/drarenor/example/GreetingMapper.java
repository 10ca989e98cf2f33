package com.drarenor.example;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Mapper whose statement comes from the first-loaded mapper/.../GreetingMapper.xml.
 */
@Mapper
public interface GreetingMapper {
    /**
     * Greetings whose id is at least minId.
     */
    List<Map<String, Object>> selectGreetings(@Param("minId") int minId);
}
